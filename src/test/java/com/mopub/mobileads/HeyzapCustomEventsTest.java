/*
 * Tests the Heyzap interstitial and rewarded video custom events by calling them as MoPub would.
 * Interstitial events are recorded by a Listener, while rewarded events are printed, so stdout is
 * captured and its manager prefix stripped. Both kinds share the delegate from
 * HeyzapShared.getDelegate, which routes each SDK event by the tag of the ad it concerns. Tests
 * build server extras with a publisher id, a tag and an optional reward.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Drives the Heyzap custom events as MoPub does; the rewarded events are printed by MoPub's manager. */
@RunWith(RobolectricTestRunner.class)
public class HeyzapCustomEventsTest {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Shared and left empty; every test passes this same empty map.
     */
    private final Map<String, Object> localExtras = new HashMap<>();
    private PrintStream systemOut;
    private Activity activity;

    /** Records what an interstitial reports to MoPub. */
    private static class Listener implements CustomEventInterstitial.CustomEventInterstitialListener {
        final List<String> events = new ArrayList<>();

        public void onInterstitialLoaded() { events.add("loaded"); }
        public void onInterstitialFailed(MoPubErrorCode errorCode) { events.add("failed " + errorCode); }
        public void onInterstitialShown() { events.add("shown"); }
        public void onInterstitialClicked() { events.add("clicked"); }
        public void onLeaveApplication() { events.add("left"); }
        public void onInterstitialDismissed() { events.add("dismissed"); }
    }

    @Before
    public void startApp() {
        systemOut = System.out;
        System.setOut(new PrintStream(printed, true));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void restoreOutput() {
        System.setOut(systemOut);
    }

    private static Map<String, String> serverExtras(String tag, String reward) {
        Map<String, String> extras = new HashMap<>();
        extras.put(HeyzapShared.PUBLISHER_ID_KEY, "publisher");
        extras.put(HeyzapShared.TAG_ID_KEY, tag);
        // A null reward leaves the key out, as for interstitials.
        if (reward != null) {
            extras.put(HeyzapShared.REWARD_KEY, reward);
        }
        return extras;
    }

    private Listener loadInterstitial(HeyzapInterstitialCustomEvent interstitial, String tag) {
        Listener listener = new Listener();
        interstitial.loadInterstitial(activity, listener, localExtras, serverExtras(tag, null));
        return listener;
    }

    /** As MoPub: starts the network's SDK, then loads. */
    private void loadRewardedVideo(HeyzapRewardedVideoCustomEvent video, String tag, String reward) throws Exception {
        video.checkAndInitializeSdk(activity, localExtras, serverExtras(tag, reward));
        video.loadWithSdkInitialized(activity, localExtras, serverExtras(tag, reward));
    }

    private String managerEvents() {
        // Strips the prefix so assertions list only event names and their arguments.
        return printed.toString().replace("MoPubRewardedVideoManager ", "");
    }

    @Test
    public void interstitialLoadsShowsAndDismisses() {
        HeyzapInterstitialCustomEvent interstitial = new HeyzapInterstitialCustomEvent();
        Listener listener = loadInterstitial(interstitial, "level_end");
        interstitial.showInterstitial();

        // All three arrive within showInterstitial, with no main-thread run, so the ad is shown
        // and dismissed synchronously here.
        assertEquals(List.of("loaded", "shown", "dismissed"), listener.events);
    }

    @Test
    public void interstitialErrors() {
        Listener listener = new Listener();
        // An application context rather than an activity fails with a configuration error.
        new HeyzapInterstitialCustomEvent().loadInterstitial(activity.getApplication(), listener, localExtras,
                serverExtras("menu", null));
        Map<String, String> noPublisher = serverExtras("menu", null);
        noPublisher.remove(HeyzapShared.PUBLISHER_ID_KEY);
        // No publisher id gives the second configuration error.
        new HeyzapInterstitialCustomEvent().loadInterstitial(activity, listener, localExtras, noPublisher);
        HeyzapInterstitialCustomEvent holder = new HeyzapInterstitialCustomEvent();
        Listener holderListener = loadInterstitial(holder, "pause");
        HeyzapInterstitialCustomEvent refused = new HeyzapInterstitialCustomEvent();
        // This has the same tag as the loaded holder, so the load is refused with the third
        // configuration error; invalidating it leaves the holder's routing in place.
        refused.loadInterstitial(activity, listener, localExtras, serverExtras("pause", null));
        refused.onInvalidate();
        holder.showInterstitial();
        // A second show, after the ad was shown and dismissed, fails as NETWORK_NO_FILL.
        holder.showInterstitial();

        // One listener gathers the three refusals, so they appear in call order.
        assertEquals(List.of("failed ADAPTER_CONFIGURATION_ERROR", "failed ADAPTER_CONFIGURATION_ERROR",
                "failed ADAPTER_CONFIGURATION_ERROR"), listener.events);
        assertEquals(List.of("loaded", "shown", "dismissed", "failed NETWORK_NO_FILL"), holderListener.events);
    }

    @Test
    public void interstitialShowsOnTheActivityOfItsLoad() {
        // The first load uses publisher2, and its activity is then finished; the second load, on a
        // new activity with the same publisher, must still show.
        Map<String, String> extras = serverExtras("level_start", null);
        extras.put(HeyzapShared.PUBLISHER_ID_KEY, "publisher2");
        new HeyzapInterstitialCustomEvent().loadInterstitial(activity, new Listener(), localExtras, extras);
        activity.finish();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        extras.put(HeyzapShared.TAG_ID_KEY, "level_retry");
        HeyzapInterstitialCustomEvent interstitial = new HeyzapInterstitialCustomEvent();
        Listener listener = new Listener();
        interstitial.loadInterstitial(activity, listener, localExtras, extras);
        interstitial.showInterstitial();

        assertEquals(List.of("loaded", "shown", "dismissed"), listener.events);
    }

    @Test
    public void rewardedVideoLoadsShowsAndRewards() throws Exception {
        HeyzapRewardedVideoCustomEvent video = new HeyzapRewardedVideoCustomEvent();
        // A whole reward of 25 is paid as 25 in onRewardedVideoCompleted.
        loadRewardedVideo(video, "bonus", "25");
        video.showVideo();

        assertEquals("onRewardedVideoLoadSuccess bonus\nonRewardedVideoStarted bonus\n"
                + "onRewardedVideoCompleted bonus 25\nonRewardedVideoClosed bonus\n", managerEvents());
    }

    @Test
    public void rewardedVideoRewardAndPlaybackErrors() throws Exception {
        HeyzapRewardedVideoCustomEvent video = new HeyzapRewardedVideoCustomEvent();
        // 2.5 is not a whole number, so completion pays 0; the second show, after the video has
        // played once, fails with VIDEO_PLAYBACK_ERROR.
        loadRewardedVideo(video, "coins", "2.5");
        video.showVideo();
        video.showVideo();

        assertEquals("onRewardedVideoLoadSuccess coins\nonRewardedVideoStarted coins\n"
                + "onRewardedVideoCompleted coins 0\nonRewardedVideoClosed coins\n"
                + "onRewardedVideoPlaybackError coins VIDEO_PLAYBACK_ERROR\n", managerEvents());
    }

    @Test
    public void delegateRoutesEventsByTagUntilInvalidated() throws Exception {
        HeyzapInterstitialCustomEvent interstitial = new HeyzapInterstitialCustomEvent();
        Listener listener = loadInterstitial(interstitial, "route_i");
        HeyzapRewardedVideoCustomEvent video = new HeyzapRewardedVideoCustomEvent();
        loadRewardedVideo(video, "route_r", "5");
        // The one delegate that receives SDK callbacks for every ad; calling it plays the part of
        // the Heyzap SDK.
        HeyzapShared.HeyzapSingletonDelegate sdkListener = HeyzapShared.getDelegate();

        // A click routes by tag: route_i to the interstitial's listener, route_r to the manager as
        // onRewardedVideoClicked.
        sdkListener.onClick("route_i");
        sdkListener.onClick("route_r");
        // A failed fetch becomes NETWORK_NO_FILL for the interstitial and VIDEO_DOWNLOAD_ERROR for
        // the video.
        sdkListener.onFailedToFetch("route_i");
        sdkListener.onFailedToFetch("route_r");
        interstitial.onInvalidate();
        video.onInvalidate();
        // After onInvalidate neither tag is routed, so these clicks add nothing.
        sdkListener.onClick("route_i");
        sdkListener.onClick("route_r");

        assertEquals(List.of("loaded", "clicked", "failed NETWORK_NO_FILL"), listener.events);
        assertEquals("onRewardedVideoLoadSuccess route_r\nonRewardedVideoClicked route_r\n"
                + "onRewardedVideoLoadFailure route_r VIDEO_DOWNLOAD_ERROR\n", managerEvents());
    }
}
