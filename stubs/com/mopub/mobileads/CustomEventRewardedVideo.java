// Stand-in for the MoPub SDK's rewarded video custom event: MoPub loads one by class name, starts
// its SDK through checkAndInitializeSdk, then calls loadWithSdkInitialized, showVideo and
// onInvalidate; the events come back through MoPubRewardedVideoManager.
package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.common.LifecycleListener;

import java.util.Map;

public abstract class CustomEventRewardedVideo {

    protected abstract CustomEventRewardedVideoListener getVideoListenerForSdk();

    protected abstract LifecycleListener getLifecycleListener();

    protected abstract String getAdNetworkId();

    protected abstract void onInvalidate();

    protected abstract boolean checkAndInitializeSdk(Activity launcherActivity,
                                                     Map<String, Object> localExtras,
                                                     Map<String, String> serverExtras) throws Exception;

    protected abstract void loadWithSdkInitialized(Activity activity,
                                                   Map<String, Object> localExtras,
                                                   Map<String, String> serverExtras) throws Exception;

    protected abstract boolean hasVideoAvailable();

    protected abstract void showVideo();

    /** What an ad network hands MoPub to hear its SDK's events. */
    public interface CustomEventRewardedVideoListener {
    }
}
