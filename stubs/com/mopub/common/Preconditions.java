// Stand-in for the MoPub SDK's argument checks.
package com.mopub.common;

public final class Preconditions {

    public static void checkNotNull(Object object) {
        if (object == null) {
            throw new NullPointerException("Object can not be null.");
        }
    }
}
