// Stand-in for the Heyzap ads SDK: start, and the listeners it reports to. The ads themselves
// (InterstitialAd, IncentivizedAd) share one plain cache a kind: after start, a fetch makes the
// tag's ad available at once; a display on a live activity shows it and uses it up.
package com.heyzap.sdk.ads;

import android.app.Activity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HeyzapAds {

    static volatile boolean started;

    public interface OnStatusListener {
        void onShow(String tag);

        void onClick(String tag);

        void onHide(String tag);

        void onFailedToShow(String tag);

        void onAvailable(String tag);

        void onFailedToFetch(String tag);

        void onAudioStarted();

        void onAudioFinished();
    }

    public interface OnIncentiveResultListener {
        void onComplete(String tag);

        void onIncomplete(String tag);
    }

    /**
     * Only marks the SDK started and ignores its arguments, which the Heyzap SDK uses to set
     * itself up.
     */
    public static void start(String publisherId, Activity activity, int flags) {
        started = true;
    }

    /** The ads of one kind, by tag, and the listeners that hear of them. */
    static final class Ads {

        private final Set<String> available = ConcurrentHashMap.newKeySet();
        volatile OnStatusListener statusListener;
        volatile OnIncentiveResultListener incentiveListener;

        void fetch(String tag) {
            if (!started) {
                statusListener.onFailedToFetch(tag);
                return;
            }
            available.add(tag);
            statusListener.onAvailable(tag);
        }

        boolean isAvailable(String tag) {
            return available.contains(tag);
        }

        /**
         * Only calls the listeners and puts nothing on screen, unlike the Heyzap SDK.
         */
        void display(Activity activity, String tag) {
            if (activity.isFinishing() || activity.isDestroyed() || !available.remove(tag)) {
                statusListener.onFailedToShow(tag);
                return;
            }
            statusListener.onShow(tag);
            if (incentiveListener != null) {
                incentiveListener.onComplete(tag);
            }
            statusListener.onHide(tag);
        }
    }
}
