package com.jalvolia.zoom.sdk;

/** State of the SDK as ZoomSDK.getStatus reports it. */
public enum ZoomSDKStatus {
    /**
     * This is the first constant, so its ordinal is 0; reordering changes any ordinal-based use.
     */
    NEVER_INITIALIZED,
    INITIALIZED,
    NETWORK_ISSUES,
    INVALID_TOKEN,
    VERSION_DEPRECATED,
    OFFLINE_SESSIONS_EXCEEDED,
    DEVICE_NOT_SUPPORTED,
    DEVICE_INSECURE
}
