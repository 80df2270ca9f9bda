// Stand-in for the MoPub SDK's error codes: the four that the Heyzap adapters report.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    ADAPTER_CONFIGURATION_ERROR,
    NETWORK_NO_FILL,
    VIDEO_DOWNLOAD_ERROR,
    VIDEO_PLAYBACK_ERROR
}
