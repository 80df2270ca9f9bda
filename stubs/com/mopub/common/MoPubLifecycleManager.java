// Stand-in for the MoPub SDK's lifecycle manager, which keeps the ad networks' lifecycle listeners.
package com.mopub.common;

import android.app.Activity;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MoPubLifecycleManager {

    private static final MoPubLifecycleManager sInstance = new MoPubLifecycleManager();

    private final Set<LifecycleListener> mLifecycleListeners = new CopyOnWriteArraySet<>();

    public static MoPubLifecycleManager getInstance(Activity activity) {
        return sInstance;
    }

    /**
     * Only stores the listener; MoPub's manager calls each on activity events.
     */
    public void addLifecycleListener(LifecycleListener listener) {
        mLifecycleListeners.add(listener);
    }
}
