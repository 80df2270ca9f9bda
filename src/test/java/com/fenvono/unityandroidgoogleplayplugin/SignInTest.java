/*
 * Checks when sign-in succeeds and when it fails. Availability follows whether Play services is
 * installed, and Authenticate starts a proxy that finishes the sign-in. The cloud flag of Init
 * picks which clients are requested, and pause, resume and destroy restart or end sign-in.
 */
package com.fenvono.unityandroidgoogleplayplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SignInTest extends PluginTestCase {

    @Test
    public void playServicesAreAvailableOnceInstalled() {
        plugin.Init(true);
        assertFalse(plugin.IsGooglePlayAvailable());
        // Without Play services, Init creates no helper.
        assertNull(plugin.mHelper);

        installPlayServices();
        // Checked on each call, so installing after Init is enough.
        assertTrue(plugin.IsGooglePlayAvailable());
    }

    @Test
    public void authenticateSignsInThroughTheProxy() {
        signIn();

        assertEquals("GooglePlayManager AuthenticationSuccess \n", sentToUnity());
        assertTrue(plugin.IsAuthenticated());
        // The helper keeps Unity's activity, not the proxy that ran the sign-in.
        assertSame(unity, plugin.mHelper.mActivity);
    }

    @Test
    public void authenticateFailsWithoutAccountInitOrPlayServices() {
        plugin.Authenticate();
        assertNull(shadowOf(unity).getNextStartedActivity());

        plugin.Init(true);
        plugin.Authenticate();
        assertNull(shadowOf(unity).getNextStartedActivity());

        installPlayServices();
        plugin.Init(true);
        plugin.Authenticate();
        launchProxy();

        // One failure each for no Init, no Play services and no account; only the last gets as far
        // as a proxy.
        assertEquals("GooglePlayManager AuthenticationFailure \n".repeat(3), sentToUnity());
        assertFalse(plugin.IsAuthenticated());
        assertSame(unity, plugin.mHelper.mActivity);
    }

    @Test
    public void cloudFlagAddsSnapshotsToTheClientsOnce() {
        installPlayServices();
        plugin.Init(false);
        assertEquals(GooglePlayPlugin.CLIENT_GAMES, plugin.mRequestedClients);

        plugin = new GooglePlayPlugin();
        plugin.setContext(unity);
        plugin.Init(true);
        plugin.Init(false);
        // The flag only adds snapshots: a later Init(false) does not remove them.
        assertEquals(GooglePlayPlugin.CLIENT_GAMES | GooglePlayPlugin.CLIENT_SNAPSHOT, plugin.mRequestedClients);
    }

    @Test
    public void resumeDuringSignInStartsItAgain() {
        installPlayServices();
        addGoogleAccount();
        plugin.Init(true);
        plugin.Authenticate();
        // Created only, neither set up nor run, so the sign-in begun in onCreate has not finished
        // when Unity pauses.
        Robolectric.buildActivity(UnityProxyActivity.class, shadowOf(unity).getNextStartedActivity()).create();

        plugin.OnPause();
        plugin.OnResume();
        // Launches the proxy that OnResume started again; the first proxy is never launched, yet
        // one success is sent.
        launchProxy();

        assertEquals("GooglePlayManager AuthenticationSuccess \n", sentToUnity());
        assertTrue(plugin.IsAuthenticated());
    }

    @Test
    public void destroyFinishesTheProxyAndSignsOut() {
        signIn();
        Intent intent = new Intent(unity, UnityProxyActivity.class).putExtra("type", GooglePlayPlugin.TYPE_AUTHENTICATE);
        ActivityController<UnityProxyActivity> proxy = Robolectric.buildActivity(UnityProxyActivity.class, intent).setup();

        plugin.OnDestroy();
        // Runs the main thread so the finish broadcast from OnDestroy reaches the proxy.
        runMainThread();

        assertTrue(proxy.get().isFinishing());
        assertFalse(plugin.IsAuthenticated());
    }
}
