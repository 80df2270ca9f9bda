/*
 * Holds the process-wide Heyzap SDK state: publisher id, latest activity and the delegate that
 * receives all SDK callbacks. initializeSdk must succeed once before getDelegate returns a
 * delegate and before any show, since display uses the stored activity. The nested delegate maps
 * each tag to an interstitial listener or a rewarded video event. It keeps a main map for
 * dispatching events and a loading map whose entry is cleared when a load succeeds or fails. When
 * a tag appears in both the interstitial and rewarded maps, every event goes to the interstitial
 * side.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.InterstitialAd;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class HeyzapShared {

    /**
     * Server extra keys read by initializeSdk and both custom events.
     */
    public static final String PUBLISHER_ID_KEY = "PublisherID";
    public static final String TAG_ID_KEY = "Tag";
    public static final String REWARD_KEY = "Reward";
    public static final String DEFAULT_TAG_ID = "";

    /**
     * Activity passed to the latest load. Every display call uses it.
     */
    private static Activity sActivity;
    /**
     * Replaced by a fresh delegate on each publisher id change, which drops every registration
     * held by the previous one.
     */
    private static volatile HeyzapSingletonDelegate sDelegate;
    /**
     * Null until the first start, so the first publisher id always compares unequal.
     */
    @Nullable
    private static String sPublisherId;

    /**
     * Detects the SDK by loading its entry class by name; a ClassNotFoundException yields false.
     */
    public static boolean IsAdsLibraryAvailable() {
        boolean result = false;
        try {
            Class.forName("com.heyzap.sdk.ads.HeyzapAds");
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static Activity GetActivity() {
        return sActivity;
    }

    /**
     * Synchronized so concurrent loads cannot start the SDK twice. Example: first call with id "A"
     * starts it and returns true; a second "A" only updates the activity and returns false; "B"
     * creates a new delegate, restarts and returns true.
     */
    public synchronized static boolean initializeSdk(
            @NonNull final Activity launcherActivity,
            @NonNull final Map<String, String> serverExtras) {

        boolean initialized = false;

        Preconditions.checkNotNull(launcherActivity);
        Preconditions.checkNotNull(serverExtras);

        if (!HeyzapShared.IsAdsLibraryAvailable()) {
            MoPubLog.e("Heyzap rewarded video initialization failed due to missing Heyzap library.");
        } else if (!serverExtras.containsKey(PUBLISHER_ID_KEY)) {
            // Unchecked, so the interstitial event's catch turns it into
            // ADAPTER_CONFIGURATION_ERROR.
            throw new IllegalStateException("Heyzap rewarded video initialization failed due to missing PUBLISHER_ID_KEY.");
        } else {
            String publisherId = serverExtras.get(PUBLISHER_ID_KEY);
            // Updated on every call that has a publisher id, even when the SDK is not restarted.
            sActivity = launcherActivity;

            // A PublisherID key mapped to null throws NullPointerException here.
            if (!publisherId.equals(sPublisherId)) {
                sPublisherId = publisherId;

                sDelegate = new HeyzapSingletonDelegate();
                HeyzapAds.start(sPublisherId, launcherActivity, 1);

                // The one delegate receives interstitial and incentivized status events plus
                // incentive results.
                InterstitialAd.setOnStatusListener(sDelegate);
                IncentivizedAd.setOnStatusListener(sDelegate);
                IncentivizedAd.setOnIncentiveResultListener(sDelegate);

                initialized = true;
            }
        }

        return initialized;
    }

    @NonNull
    public static HeyzapSingletonDelegate getDelegate() {
        return sDelegate;
    }

    public static boolean hasInterstitialCachedForTagId(String _tagId) {
        return InterstitialAd.isAvailable(_tagId);
    }

    public static void cacheInterstitialForTagId(String _tagId) {
        InterstitialAd.fetch(_tagId);
    }

    /**
     * Displays on the activity passed to the latest load.
     */
    public static void showInterstitialForTagId(String _tagId) {
        InterstitialAd.display(GetActivity(), _tagId);
    }

    public static boolean hasRewardedVideoCachedForTagId(String _tagId) {
        return IncentivizedAd.isAvailable(_tagId);
    }

    public static void cacheRewardedVideoForTagId(String _tagId) {
        IncentivizedAd.fetch(_tagId);
    }

    /**
     * Displays on the activity passed to the latest load.
     */
    public static void showRewardedVideoForTagId(String _tagId) {
        IncentivizedAd.display(GetActivity(), _tagId);
    }

    /*
     * Heyzap's API is based on a singleton SDK, so we have to do some magic in order to
     * forward ad events to the proper location (mopub placement). This "singleton delegate"
     * is responsible for propagating these events to the registered observer.
     */

    public static class HeyzapSingletonDelegate implements CustomEventRewardedVideo.CustomEventRewardedVideoListener,
            HeyzapAds.OnStatusListener,
            HeyzapAds.OnIncentiveResultListener {

        /**
         * No-op listener returned for unknown tags so callers can dispatch without null checks.
         */
        private static final CustomEventInterstitial.CustomEventInterstitialListener NULL_LISTENER = new CustomEventInterstitial.CustomEventInterstitialListener() {

            @Override
            public void onInterstitialLoaded() {

            }

            @Override
            public void onInterstitialFailed(MoPubErrorCode errorCode) {

            }

            @Override
            public void onInterstitialShown() {

            }

            @Override
            public void onInterstitialClicked() {

            }

            @Override
            public void onLeaveApplication() {

            }

            @Override
            public void onInterstitialDismissed() {

            }
        };

        /**
         * Fallback returned by the rewarded lookups; its iRewardAmount stays 0. Building it at
         * class initialization creates a Handler, so the delegate class must first load on a
         * thread with a Looper.
         */
        private static final HeyzapRewardedVideoCustomEvent NULL_LISTENER_REWARDED_VIDEO = new HeyzapRewardedVideoCustomEvent() {

            @Override
            protected CustomEventRewardedVideo.CustomEventRewardedVideoListener getVideoListenerForSdk() {
                return null;
            }

            @Override
            protected LifecycleListener getLifecycleListener() {
                return null;
            }

            @Override
            protected String getAdNetworkId() {
                return null;
            }

            @Override
            protected void onInvalidate() {

            }

            @Override
            protected boolean checkAndInitializeSdk(Activity launcherActivity, Map<String, Object> localExtras, Map<String, String> serverExtras) throws Exception {
                return false;
            }

            @Override
            protected void loadWithSdkInitialized(Activity activity, Map<String, Object> localExtras, Map<String, String> serverExtras) throws Exception {

            }

            @Override
            protected boolean hasVideoAvailable() {
                return false;
            }

            @Override
            protected void showVideo() {

            }
        };

        /**
         * Main maps used for dispatching SDK events by tag; TreeMap rejects null keys, so a null
         * tag throws NullPointerException on lookup.
         */
        private Map<String, CustomEventInterstitial.CustomEventInterstitialListener> mInterstitialListenersForLocation = Collections.synchronizedMap(new TreeMap<String, CustomEventInterstitial.CustomEventInterstitialListener>());
        private Map<String, HeyzapRewardedVideoCustomEvent> mRewardedVideoForLocations = Collections.synchronizedMap(new TreeMap<String, HeyzapRewardedVideoCustomEvent>());
        /**
         * Loading maps: filled at load time and cleared by the cache and load-failure handlers.
         */
        private Map<String, CustomEventInterstitial.CustomEventInterstitialListener> mInterstitialListenersForLocationLoading = Collections.synchronizedMap(new TreeMap<String, CustomEventInterstitial.CustomEventInterstitialListener>());
        private Map<String, HeyzapRewardedVideoCustomEvent> mRewardedVideoForLocationsLoading = Collections.synchronizedMap(new TreeMap<String, HeyzapRewardedVideoCustomEvent>());

        public HeyzapSingletonDelegate() {
        }

        public void registerInterstitialListener(@NonNull String location,
                                                 @NonNull CustomEventInterstitial.CustomEventInterstitialListener interstitialListener) {
            Preconditions.checkNotNull(location);
            Preconditions.checkNotNull(interstitialListener);

            mInterstitialListenersForLocation.put(location, interstitialListener);
        }

        public void unregisterInterstitialListener(@NonNull String location) {
            Preconditions.checkNotNull(location);
            mInterstitialListenersForLocation.remove(location);
        }

        public void registerRewardedVideoLocation(@NonNull String location,
                                                 @NonNull HeyzapRewardedVideoCustomEvent rewardVideo) {
            Preconditions.checkNotNull(location);
            Preconditions.checkNotNull(rewardVideo);

            mRewardedVideoForLocations.put(location, rewardVideo);
        }

        public void unregisterRewardedVideoLocation(@NonNull String location) {
            Preconditions.checkNotNull(location);
            mRewardedVideoForLocations.remove(location);
        }

        @NonNull
        public CustomEventInterstitial.CustomEventInterstitialListener getInterstitialListener(@NonNull String location) {
            CustomEventInterstitial.CustomEventInterstitialListener listener = mInterstitialListenersForLocation.get(location);

            if (listener == null) {
                listener = NULL_LISTENER;
            }
            return listener;
        }

        public boolean hasInterstitialLocation(@NonNull String location) {
            return mInterstitialListenersForLocation.containsKey(location);
        }

        @NonNull
        public HeyzapRewardedVideoCustomEvent getRewardedVideo(@NonNull String location) {
            HeyzapRewardedVideoCustomEvent listener = mRewardedVideoForLocations.get(location);

            if (listener == null) {
                listener = NULL_LISTENER_REWARDED_VIDEO;
            }
            return listener;
        }

        public boolean hasRewardedVideoLocation(@NonNull String location) {
            return mRewardedVideoForLocations.containsKey(location);
        }

        public void registerInterstitialListenerLoading(@NonNull String location,
                                                 @NonNull CustomEventInterstitial.CustomEventInterstitialListener interstitialListener) {
            Preconditions.checkNotNull(location);
            Preconditions.checkNotNull(interstitialListener);

            mInterstitialListenersForLocationLoading.put(location, interstitialListener);
        }

        public void unregisterInterstitialListenerLoading(@NonNull String location) {
            Preconditions.checkNotNull(location);
            mInterstitialListenersForLocationLoading.remove(location);
        }

        public void registerRewardedVideoLocationLoading(@NonNull String location,
                                                  @NonNull HeyzapRewardedVideoCustomEvent rewardVideo) {
            Preconditions.checkNotNull(location);
            Preconditions.checkNotNull(rewardVideo);

            mRewardedVideoForLocationsLoading.put(location, rewardVideo);
        }

        public void unregisterRewardedVideoLocationLoading(@NonNull String location) {
            Preconditions.checkNotNull(location);
            mRewardedVideoForLocationsLoading.remove(location);
        }

        @NonNull
        public CustomEventInterstitial.CustomEventInterstitialListener getInterstitialListenerLoading(@NonNull String location) {
            CustomEventInterstitial.CustomEventInterstitialListener listener = mInterstitialListenersForLocationLoading.get(location);

            if (listener == null) {
                listener = NULL_LISTENER;
            }
            return listener;
        }

        public boolean hasInterstitialLocationLoading(@NonNull String location) {
            return mInterstitialListenersForLocationLoading.containsKey(location);
        }

        @NonNull
        public HeyzapRewardedVideoCustomEvent getRewardedVideoLoading(@NonNull String location) {
            HeyzapRewardedVideoCustomEvent listener = mRewardedVideoForLocationsLoading.get(location);

            if (listener == null) {
                listener = NULL_LISTENER_REWARDED_VIDEO;
            }
            return listener;
        }

        public boolean hasRewardedVideoLocationLoading(@NonNull String location) {
            return mRewardedVideoForLocationsLoading.containsKey(location);
        }

        @Override
        public void onAvailable(String tag) {
            if (this.hasInterstitialLocation(tag)) {
                this.didCacheInterstitial(tag);
            } else if (this.hasRewardedVideoLocation(tag)) {
                this.didCacheRewardedVideo(tag);
            }
        }

        @Override
        public void onFailedToFetch(String tag) {
            if (this.hasInterstitialLocation(tag)) {
                this.didFailToLoadInterstitial(tag);
            } else if (this.hasRewardedVideoLocation(tag)) {
                this.didFailToLoadRewardedVideo(tag);
            }
        }

        @Override
        public void onShow(String tag) {
            if (this.hasInterstitialLocation(tag)) {
                this.didDisplayInterstitial(tag);
            } else if (this.hasRewardedVideoLocation(tag)) {
                this.didDisplayRewardedVideo(tag);
            }
        }

        @Override
        public void onFailedToShow(String tag) {
            if (this.hasInterstitialLocation(tag)) {
                this.didFailToLoadInterstitial(tag);
            } else if (this.hasRewardedVideoLocation(tag)) {
                this.didFailToDisplayRewardedVideo(tag);
            }
        }

        @Override
        public void onClick(String tag) {
            if (this.hasInterstitialLocation(tag)) {
                this.didClickInterstitial(tag);
            } else if (this.hasRewardedVideoLocation(tag)) {
                this.didClickRewardedVideo(tag);
            }
        }

        @Override
        public void onHide(String tag) {
            if (this.hasInterstitialLocation(tag)) {
                this.didDismissInterstitial(tag);
            } else if (this.hasRewardedVideoLocation(tag)) {
                this.didDismissRewardedVideo(tag);
            }
        }

        @Override
        public void onAudioStarted() {

        }

        @Override
        public void onAudioFinished() {

        }

        @Override
        public void onComplete(String tag) {
            // Pays only rewarded tags not also held by an interstitial, using the amount parsed
            // into the registered event.
            if (!this.hasInterstitialLocation(tag) && this.hasRewardedVideoLocation(tag)) {
                this.didCompleteRewardedVideo(tag, this.getRewardedVideo(tag).iRewardAmount);
            }
        }

        @Override
        public void onIncomplete(String tag) {

        }

        /**
         * Also called directly by loadInterstitial for an already cached ad. Only the loading
         * entry is removed; the main entry stays so later show, click and hide events still route.
         */
        public void didCacheInterstitial(String location) {
            MoPubLog.d("Heyzap interstitial loaded successfully.");
            getInterstitialListener(location).onInterstitialLoaded();
            unregisterInterstitialListenerLoading(location);
        }

        public void didFailToLoadInterstitial(String location) {
            MoPubLog.d("Heyzap interstitial ad failed to load.");
            getInterstitialListener(location).onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
            unregisterInterstitialListenerLoading(location);
        }

        public void didDismissInterstitial(String location) {
            MoPubLog.d("Heyzap interstitial ad dismissed.");
            getInterstitialListener(location).onInterstitialDismissed();
        }

        /**
         * Only logs; no listener is notified.
         */
        public void didCloseInterstitial(String location) {
            MoPubLog.d("Heyzap interstitial ad closed.");
        }

        public void didClickInterstitial(String location) {
            MoPubLog.d("Heyzap interstitial ad clicked.");
            getInterstitialListener(location).onInterstitialClicked();
        }

        public void didDisplayInterstitial(String location) {
            MoPubLog.d("Heyzap interstitial ad shown.");
            getInterstitialListener(location).onInterstitialShown();
        }

        /**
         * Unlike the interstitial handlers, the rewarded ones do nothing for an unregistered tag.
         */
        public void didCacheRewardedVideo(String location) {
            if (hasRewardedVideoLocation(location)) {
                MoPubLog.d("Heyzap rewarded video cached for location " + location + ".");
                MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(HeyzapRewardedVideoCustomEvent.class, location);
                unregisterRewardedVideoLocationLoading(location);
            }
        }

        public void didFailToLoadRewardedVideo(String location) {
            if (hasRewardedVideoLocation(location)) {
                // Load failure is reported as VIDEO_DOWNLOAD_ERROR regardless of the SDK's cause.
                MoPubErrorCode errorCode = MoPubErrorCode.VIDEO_DOWNLOAD_ERROR;
                MoPubLog.d("Heyzap rewarded video cache failed for location " + location);
                MoPubRewardedVideoManager.onRewardedVideoLoadFailure(HeyzapRewardedVideoCustomEvent.class, location, errorCode);
                unregisterRewardedVideoLocationLoading(location);
            }
        }

        public void didDismissRewardedVideo(String location) {
            if (hasRewardedVideoLocation(location)) {
                MoPubRewardedVideoManager.onRewardedVideoClosed(HeyzapRewardedVideoCustomEvent.class, location);
                MoPubLog.d("Heyzap rewarded video dismissed for location " + location + ".");
            }
        }

        /**
         * Only logs; MoPub is told of closing by didDismissRewardedVideo.
         */
        public void didCloseRewardedVideo(String location) {
            if (hasRewardedVideoLocation(location)) {
                MoPubLog.d("Heyzap rewarded video closed for location " + location + ".");
            }
        }

        public void didClickRewardedVideo(String location) {
            if (hasRewardedVideoLocation(location)) {
                MoPubRewardedVideoManager.onRewardedVideoClicked(HeyzapRewardedVideoCustomEvent.class, location);
                MoPubLog.d("Heyzap rewarded video clicked for location " + location + ".");
            }
        }

        public void didCompleteRewardedVideo(String location, int reward) {
            if (hasRewardedVideoLocation(location)) {
                MoPubLog.d("Heyzap rewarded video completed for location " +
                        location + " with reward amount " + reward);
                // Reward carries an empty label; example: reward 10 reaches MoPub as a success of
                // 10.
                MoPubRewardedVideoManager.onRewardedVideoCompleted(HeyzapRewardedVideoCustomEvent.class,
                        location, MoPubReward.success("", reward));
            }
        }

        public void didDisplayRewardedVideo(String location) {
            if (hasRewardedVideoLocation(location)) {
                MoPubLog.d("Heyzap rewarded video displayed for location " + location + ".");
                MoPubRewardedVideoManager.onRewardedVideoStarted(HeyzapRewardedVideoCustomEvent.class, location);
            }
        }

        /**
         * Also called by showVideo when no video is cached.
         */
        public void didFailToDisplayRewardedVideo(String location) {
            if (hasRewardedVideoLocation(location)) {
                MoPubErrorCode errorCode = MoPubErrorCode.VIDEO_PLAYBACK_ERROR;
                MoPubLog.d("Heyzap rewarded video display failed for location " + location);
                MoPubRewardedVideoManager.onRewardedVideoPlaybackError(HeyzapRewardedVideoCustomEvent.class, location, errorCode);
            }
        }

    }

}
