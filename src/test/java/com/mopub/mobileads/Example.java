/*
 * Runs the plugin and the Heyzap custom events end to end under Robolectric with in-memory Play
 * services classes, printing what Unity and MoPub would receive. Background work is held on a
 * paused executor, and runUntilIdle releases it, together with the main thread, after each step
 * that queues any. The plugin part must run in order: device, Init, Authenticate, the proxy, then
 * the games and saved-game calls, and OnDestroy last.
 */
package com.mopub.mobileads;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageInfo;

import com.fenvono.unityandroidgoogleplayplugin.GooglePlayPlugin;
import com.fenvono.unityandroidgoogleplayplugin.UnityProxyActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * The example: plays the hosts and no more. The device has Play services and a Google account;
 * Unity calls the plugin as a game would; Android starts the plugin's proxy activity; MoPub loads
 * and shows a Heyzap interstitial and rewarded video. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private final PausedExecutorService background = new PausedExecutorService();

    /** Android: the background work, then the main thread, run to the end. */
    private void runUntilIdle() {
        background.runAll();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // Set before any saved-game call queues an AsyncTask.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();

        // The device.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(unity.getPackageManager()).installPackage(playServices);
        shadowOf(AccountManager.get(unity)).addAccount(new Account("player@example.com", "com.google"));

        // Unity, with Android starting the proxy that sign-in asks for.
        UnityPlayer.currentActivity = unity;
        // instance() is the plugin that UnityProxyActivity calls, so the proxy reaches this same
        // one.
        GooglePlayPlugin plugin = GooglePlayPlugin.instance();
        plugin.setContext(unity);
        plugin.Init(true);
        plugin.Authenticate();
        ActivityController<UnityProxyActivity> proxy =
                Robolectric.buildActivity(UnityProxyActivity.class, shadowOf(unity).getNextStartedActivity()).setup();
        // Completes the sign-in the proxy began; destroying the proxy then ends its action, as
        // Android would once it finishes.
        runUntilIdle();
        proxy.pause().stop().destroy();
        // These need the sign-in above; without it they report failure.
        plugin.UpdateAchievementProgress("first_win", 100, 1);
        plugin.SubmitScore("high_scores", 4200, 2);
        plugin.ShowAchievementsUI();
        plugin.ShowLeaderboardUI();
        plugin._IcloudEnable();
        plugin._IcloudWriteFile("slot1", "level=3;coins=250");
        // Run before reading, so the read answers with the text just written.
        runUntilIdle();
        plugin._IcloudReadFile("slot1");
        runUntilIdle();
        plugin.OnPause();
        plugin.OnResume();
        // OnDestroy signs the player out, as SignInTest checks.
        plugin.OnDestroy();

        // MoPub.
        Map<String, Object> localExtras = new HashMap<>();
        Map<String, String> serverExtras = new HashMap<>();
        serverExtras.put("PublisherID", "publisher");
        serverExtras.put("Tag", "level_end");
        HeyzapInterstitialCustomEvent interstitial = new HeyzapInterstitialCustomEvent();
        // The listener only prints, so the output shows each interstitial event; loading and then
        // showing gives loaded, shown and dismissed.
        interstitial.loadInterstitial(unity, new CustomEventInterstitial.CustomEventInterstitialListener() {
            public void onInterstitialLoaded() { System.out.println("interstitial onInterstitialLoaded"); }
            public void onInterstitialFailed(MoPubErrorCode errorCode) { System.out.println("interstitial onInterstitialFailed " + errorCode); }
            public void onInterstitialShown() { System.out.println("interstitial onInterstitialShown"); }
            public void onInterstitialClicked() { System.out.println("interstitial onInterstitialClicked"); }
            public void onLeaveApplication() { System.out.println("interstitial onLeaveApplication"); }
            public void onInterstitialDismissed() { System.out.println("interstitial onInterstitialDismissed"); }
        }, localExtras, serverExtras);
        interstitial.showInterstitial();
        // Invalidating stops events from the shared Heyzap delegate reaching this event.
        interstitial.onInvalidate();

        // The same map is reused: a new tag keeps the video's events apart, and the reward of 25
        // is paid on completion.
        serverExtras.put("Tag", "bonus");
        serverExtras.put("Reward", "25");
        HeyzapRewardedVideoCustomEvent video = new HeyzapRewardedVideoCustomEvent();
        // SDK start, then load, in the order MoPub calls them; the video's events are printed by
        // MoPub's rewarded video manager.
        video.checkAndInitializeSdk(unity, localExtras, serverExtras);
        video.loadWithSdkInitialized(unity, localExtras, serverExtras);
        video.showVideo();
        video.onInvalidate();
    }
}
