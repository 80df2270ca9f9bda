// Stand-in for the Heyzap ads SDK's interstitial ads (see HeyzapAds).
package com.heyzap.sdk.ads;

import android.app.Activity;

public class InterstitialAd {

    private static final HeyzapAds.Ads sAds = new HeyzapAds.Ads();

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        sAds.statusListener = listener;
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
