package com.jalvolia.zoom.sdk;

/** Kind of face session; fragments pass it on by ordinal. */
public enum ZoomSessionType {
    /**
     * Sessions are passed by ordinal, so ENROLL, VERIFY and AUTHENTICATE are 0, 1 and 2, and this
     * order must stay.
     */
    ENROLL,
    VERIFY,
    AUTHENTICATE
}
