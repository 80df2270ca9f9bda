// Stand-in for the MoPub SDK's log: it writes to Android's log under the tag "MoPub".
package com.mopub.common.logging;

import android.util.Log;

public final class MoPubLog {

    public static void d(String message) {
        Log.d("MoPub", message);
    }

    public static void e(String message) {
        Log.e("MoPub", message);
    }
}
