// Stand-in for the MoPub SDK's rewarded video manager: it prints each event that an adapter tells
// it, with the tag and the error code or the reward amount.
package com.mopub.mobileads;

import com.mopub.common.MoPubReward;

public class MoPubRewardedVideoManager {

    /**
     * Prints to standard output, where MoPub's manager passes each event on to the app's rewarded
     * video listener.
     */
    private static void print(String event, String tag, Object detail) {
        System.out.println("MoPubRewardedVideoManager " + event + " " + tag + (detail == null ? "" : " " + detail));
    }

    public static void onRewardedVideoLoadSuccess(Class<? extends CustomEventRewardedVideo> customEventClass, String tag) {
        print("onRewardedVideoLoadSuccess", tag, null);
    }

    public static void onRewardedVideoLoadFailure(Class<? extends CustomEventRewardedVideo> customEventClass, String tag,
                                                  MoPubErrorCode errorCode) {
        print("onRewardedVideoLoadFailure", tag, errorCode);
    }

    public static void onRewardedVideoStarted(Class<? extends CustomEventRewardedVideo> customEventClass, String tag) {
        print("onRewardedVideoStarted", tag, null);
    }

    public static void onRewardedVideoPlaybackError(Class<? extends CustomEventRewardedVideo> customEventClass, String tag,
                                                    MoPubErrorCode errorCode) {
        print("onRewardedVideoPlaybackError", tag, errorCode);
    }

    public static void onRewardedVideoClicked(Class<? extends CustomEventRewardedVideo> customEventClass, String tag) {
        print("onRewardedVideoClicked", tag, null);
    }

    public static void onRewardedVideoClosed(Class<? extends CustomEventRewardedVideo> customEventClass, String tag) {
        print("onRewardedVideoClosed", tag, null);
    }

    public static void onRewardedVideoCompleted(Class<? extends CustomEventRewardedVideo> customEventClass, String tag,
                                                MoPubReward reward) {
        print("onRewardedVideoCompleted", tag, reward.getAmount());
    }
}
