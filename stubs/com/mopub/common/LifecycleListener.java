// Stand-in for the MoPub SDK's activity lifecycle listener, which ad networks give MoPub to hear
// of the host activity's lifecycle; the Heyzap adapters add one and override nothing.
package com.mopub.common;

/**
 * Declares none of MoPub's lifecycle callbacks.
 */
public interface LifecycleListener {
}
