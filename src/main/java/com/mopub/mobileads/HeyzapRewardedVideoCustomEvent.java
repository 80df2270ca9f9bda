/*
 * Loads and shows Heyzap rewarded videos for MoPub's rewarded video framework, routing SDK events
 * through HeyzapShared's delegate. loadWithSdkInitialized reads the tag and reward amount from
 * server extras and registers this instance under the tag. It then reports a cached video at once
 * or starts a fetch. Later availability, display, click, close and completion events reach
 * MoPubRewardedVideoManager through the delegate, which reads iRewardAmount from the registered
 * instance on completion. Registration replaces any earlier instance for the same tag.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mopub.common.BaseLifecycleListener;
import com.mopub.common.LifecycleListener;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

public class HeyzapRewardedVideoCustomEvent extends CustomEventRewardedVideo {

    /**
     * One listener instance shared by every rewarded video event.
     */
    @NonNull
    private static final LifecycleListener sLifecycleListener = new HeyzapLifecycleListener();

    @NonNull
    private String mTagId = "";

    /**
     * Read by the delegate when the SDK reports completion. Example: Reward "10" gives 10; "ten",
     * null or a missing key gives 0.
     */
    public int iRewardAmount = 0;

    @NonNull
    private final Handler mHandler;

    /**
     * new Handler() binds to the calling thread's Looper, so construction needs a thread that has
     * one.
     */
    public HeyzapRewardedVideoCustomEvent() {
        mHandler = new Handler();
    }

    @Override
    protected CustomEventRewardedVideoListener getVideoListenerForSdk() {
        // Null until HeyzapShared.initializeSdk has started the SDK once.
        return HeyzapShared.getDelegate();
    }

    @Override
    protected LifecycleListener getLifecycleListener() {
        return sLifecycleListener;
    }

    @Override
    protected String getAdNetworkId() {
        // The tag doubles as the network id, so it is empty before the first load with a Tag
        // extra.
        return mTagId;
    }

    @Override
    protected boolean checkAndInitializeSdk(Activity launcherActivity, Map<String, Object> localExtras, Map<String, String> serverExtras)
            throws Exception {
        return HeyzapShared.initializeSdk(launcherActivity, serverExtras);
    }

    @Override
    protected void loadWithSdkInitialized(final Activity activity,
                                          @NonNull final Map<String, Object> localExtras,
                                          @NonNull final Map<String, String> serverExtras) throws Exception {
        MoPubLog.d("Heyzap loadWithSdkInitialized");

        if (serverExtras.containsKey(HeyzapShared.TAG_ID_KEY)) {
            String tagId = serverExtras.get(HeyzapShared.TAG_ID_KEY);
            if (TextUtils.isEmpty(tagId)) {
                tagId = mTagId;
            }
            mTagId = tagId;
        }

        if (serverExtras.containsKey(HeyzapShared.REWARD_KEY)) {
            String reward = serverExtras.get(HeyzapShared.REWARD_KEY);

            // Catching Exception covers NumberFormatException, which Integer.parseInt also throws
            // for a null value.
            try {
                iRewardAmount = Integer.parseInt(reward);
            } catch (Exception e) {
                iRewardAmount = 0;
            }
        } else {
            iRewardAmount = 0;
        }

        // Checked after parsing so the failure report carries the resolved tag.
        if (!HeyzapShared.IsAdsLibraryAvailable()) {
            MoPubErrorCode errorCode = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
            MoPubLog.d("Heyzap !IsAdsLibraryAvailable rewarded video cache failed for location " + mTagId);
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(HeyzapRewardedVideoCustomEvent.class, mTagId, errorCode);
            return;
        }

        // An empty tag is never registered, so the delegate's guards drop every later event for
        // it, including a cache result.
        if (!TextUtils.isEmpty(mTagId)) {
            HeyzapShared.getDelegate().registerRewardedVideoLocation(mTagId, this);
            HeyzapShared.getDelegate().registerRewardedVideoLocationLoading(mTagId, this);
        }

        // A cached video is reported at once; otherwise the fetch outcome arrives through the
        // delegate's onAvailable or onFailedToFetch.
        if (this.hasVideoAvailable()) {
            HeyzapShared.getDelegate().didCacheRewardedVideo(mTagId);
        } else {
            HeyzapShared.cacheRewardedVideoForTagId(mTagId);
        }
    }

    @Override
    protected void onInvalidate() {
        if (!HeyzapShared.IsAdsLibraryAvailable()) {
            return;
        }
        // Removes the tag's entries even if a later load by another instance has replaced them.
        if (!TextUtils.isEmpty(mTagId)) {
            HeyzapShared.getDelegate().unregisterRewardedVideoLocation(mTagId);
            HeyzapShared.getDelegate().unregisterRewardedVideoLocationLoading(mTagId);
        }
    }

    @Override
    protected boolean hasVideoAvailable() {
        return HeyzapShared.hasRewardedVideoCachedForTagId(mTagId);
    }

    @Override
    protected void showVideo() {
        MoPubLog.d("Heyzap showVideo");

        // Without a cached video MoPub gets a playback error with VIDEO_PLAYBACK_ERROR through the
        // delegate.
        if (this.hasVideoAvailable()) {
            HeyzapShared.showRewardedVideoForTagId(mTagId);
        } else {
            HeyzapShared.getDelegate().didFailToDisplayRewardedVideo(mTagId);
        }
    }

    // Lifecycle Listener

    public static final class HeyzapLifecycleListener extends BaseLifecycleListener {
    }
}
