// Stand-in for the Heyzap ads SDK's incentivized (rewarded) video ads (see HeyzapAds); a display
// that plays to its end reports onComplete before onHide.
package com.heyzap.sdk.ads;

import android.app.Activity;

public class IncentivizedAd {

    private static final HeyzapAds.Ads sAds = new HeyzapAds.Ads();

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        sAds.statusListener = listener;
    }

    public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener listener) {
        sAds.incentiveListener = listener;
    }

    public static void fetch(String tag) {
        sAds.fetch(tag);
    }

    public static boolean isAvailable(String tag) {
        return sAds.isAvailable(tag);
    }

    public static void display(Activity activity, String tag) {
        sAds.display(activity, tag);
    }
}
