/*
 * Loads and shows Heyzap interstitials for MoPub by routing all work through HeyzapShared.
 * loadInterstitial checks the context and library, resolves the tag from server extras and starts
 * the SDK when needed. It then registers the MoPub listener with the shared delegate under that
 * tag, and either reports a cached ad at once or starts a fetch whose outcome arrives later
 * through the delegate. showInterstitial relies on the tag and activity stored by an earlier load.
 * onInvalidate drops the tag's registrations only while they still belong to this instance's
 * listener.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubLifecycleManager;
import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

public class HeyzapInterstitialCustomEvent extends CustomEventInterstitial {

    /**
     * The same listener class the rewarded video event uses, held once for all instances.
     */
    @NonNull
    private static final LifecycleListener sLifecycleListener = new HeyzapRewardedVideoCustomEvent.HeyzapLifecycleListener();

    /**
     * Empty until a load supplies a tag; a later load whose Tag extra is empty keeps the earlier
     * value.
     */
    @NonNull
    private String mTagId = "";

    /** The listener this instance registered for mTagId, if any. */
    private CustomEventInterstitialListener mInterstitialListener;

    @NonNull
    private final Handler mHandler;

    /**
     * new Handler() binds to the calling thread's Looper, so construction needs a thread that has
     * one, such as the main thread.
     */
    public HeyzapInterstitialCustomEvent() {
        mHandler = new Handler();
    }

    public LifecycleListener getLifecycleListener() {
        return sLifecycleListener;
    }

    /**
     * True only when HeyzapShared started the SDK for a new publisher id; throws
     * IllegalStateException when PublisherID is absent.
     */
    protected boolean checkAndInitializeSdk(Activity launcherActivity, Map<String, Object> localExtras, Map<String, String> serverExtras)
            throws Exception {
        return HeyzapShared.initializeSdk(launcherActivity, serverExtras);
    }

    @Override
    protected void loadInterstitial(@NonNull Context context,
                                    @NonNull final CustomEventInterstitialListener interstitialListener,
                                    @NonNull final Map<String, Object> localExtras,
                                    @NonNull final Map<String, String> serverExtras) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(interstitialListener);
        Preconditions.checkNotNull(localExtras);
        Preconditions.checkNotNull(serverExtras);

        // Displaying needs an Activity, so an application context fails before any SDK work.
        if (!(context instanceof Activity)) {
            interstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        if (!HeyzapShared.IsAdsLibraryAvailable()) {
            interstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // Example: Tag "abc" sets mTagId to "abc"; a later Tag "" or null keeps "abc"; with no Tag
        // key the field is left untouched.
        if (serverExtras.containsKey(HeyzapShared.TAG_ID_KEY)) {
            String tagId = serverExtras.get(HeyzapShared.TAG_ID_KEY);
            if (TextUtils.isEmpty(tagId)) {
                tagId = mTagId;
            }
            mTagId = tagId;
        }

        Activity activity = (Activity) context;

        try {
            // The lifecycle listener is added only when the SDK was freshly started, i.e. the
            // first load or a changed publisher id.
            if (this.checkAndInitializeSdk(activity, localExtras, serverExtras)) {
                MoPubLifecycleManager.getInstance(activity).addLifecycleListener(getLifecycleListener());
            }

            // A tag already held by a different listener makes this load fail instead of taking
            // over its events; a reload with the same listener passes.
            if (HeyzapShared.getDelegate().hasInterstitialLocation(mTagId) &&
                    HeyzapShared.getDelegate().getInterstitialListener(mTagId) != interstitialListener) {
                //Already registered
                interstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                return;
            }

            // Kept so onInvalidate can tell whether the delegate's entry is still this instance's.
            mInterstitialListener = interstitialListener;
            HeyzapShared.getDelegate().registerInterstitialListener(mTagId, interstitialListener);
            HeyzapShared.getDelegate().registerInterstitialListenerLoading(mTagId, interstitialListener);
        } catch (NullPointerException | IllegalStateException e) {
            interstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        } catch (Exception e) {
            interstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // A cached ad is reported synchronously through the delegate, which also clears the
        // loading entry; otherwise the fetch result arrives via onAvailable or onFailedToFetch.
        if (this.hasVideoAvailable()) {
            HeyzapShared.getDelegate().didCacheInterstitial(mTagId);
        } else {
            HeyzapShared.cacheInterstitialForTagId(mTagId);
        }
    }

    protected boolean hasVideoAvailable() {
        return HeyzapShared.hasInterstitialCachedForTagId(mTagId);
    }

    @Override
    protected void showInterstitial() {
        MoPubLog.d("Showing Heyzap interstitial ad.");

        // Without a cached ad the listener gets onInterstitialFailed with NETWORK_NO_FILL via the
        // delegate.
        if (this.hasVideoAvailable()) {
            HeyzapShared.showInterstitialForTagId(mTagId);
        } else {
            HeyzapShared.getDelegate().didFailToLoadInterstitial(mTagId);
        }
    }

    @Override
    protected void onInvalidate() {
        // Without the library no delegate registration can exist to remove.
        if (!HeyzapShared.IsAdsLibraryAvailable()) {
            return;
        }
        // Removes both registrations for the tag, when this instance's listener holds them.
        if (!TextUtils.isEmpty(mTagId) &&
                HeyzapShared.getDelegate().getInterstitialListener(mTagId) == mInterstitialListener) {
            HeyzapShared.getDelegate().unregisterInterstitialListener(mTagId);
            HeyzapShared.getDelegate().unregisterInterstitialListenerLoading(mTagId);
        }
    }
}
