/*
 * Each test starts with a fresh Robolectric activity as Unity's current activity and a new plugin
 * bound to it. System.out is redirected into a buffer, and the plugin's messages to Unity are read
 * back from there. Helpers add Play services and a Google account, and launchProxy plays Android's
 * part for the proxy the plugin starts; signIn chains them in the order sign-in needs.
 */
package com.fenvono.unityandroidgoogleplayplugin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Plays the hosts for the plugin's tests: the device (Play services, a Google account), Unity (its
 * activity, the plugin's context, the messages it is sent) and Android (the proxy activity).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestCase {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream systemOut;
    protected Activity unity;
    protected GooglePlayPlugin plugin;

    @Before
    public void startUnity() {
        systemOut = System.out;
        // Autoflush and UTF-8, so each printed message is in the buffer at once and non-ASCII text
        // reads back unchanged.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        plugin = new GooglePlayPlugin();
        plugin.setContext(unity);
    }

    @After
    public void restoreOutput() {
        // Without this, later tests and the runner would keep printing into this test's buffer.
        System.setOut(systemOut);
    }

    /** What the plugin has sent to Unity so far, a message a line. */
    protected String sentToUnity() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    protected void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(unity.getPackageManager()).installPackage(playServices);
    }

    protected void addGoogleAccount() {
        shadowOf(AccountManager.get(unity)).addAccount(new Account("player@example.com", "com.google"));
    }

    protected void runMainThread() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * As Android: creates the proxy from the Intent that the plugin started, runs the main thread,
     * and destroys the proxy when it has finished.
     */
    protected ActivityController<UnityProxyActivity> launchProxy() {
        Intent intent = shadowOf(unity).getNextStartedActivity();
        ActivityController<UnityProxyActivity> proxy = Robolectric.buildActivity(UnityProxyActivity.class, intent).setup();
        runMainThread();
        // Robolectric does not destroy a finished activity by itself; destroying it runs the
        // proxy's onDestroy, which ends its action in the plugin.
        if (proxy.get().isFinishing()) {
            proxy.pause().stop().destroy();
        }
        return proxy;
    }

    protected void signIn() {
        installPlayServices();
        addGoogleAccount();
        // Init comes after the device is set up and before Authenticate; SignInTest shows that
        // Authenticate without Init fails.
        plugin.Init(true);
        plugin.Authenticate();
        launchProxy();
    }
}
