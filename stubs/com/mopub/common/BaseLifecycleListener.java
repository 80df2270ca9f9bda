// Stand-in for the MoPub SDK's lifecycle listener that does nothing on each event.
package com.mopub.common;

public class BaseLifecycleListener implements LifecycleListener {
}
