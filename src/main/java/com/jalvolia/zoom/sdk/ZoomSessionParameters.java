package com.jalvolia.zoom.sdk;

/** Parameters of a session; nothing sets any yet. */
final class ZoomSessionParameters {
    /**
     * This class has no fields, and ZoomSDK.paramHolder starts as null.
     */
    static final class ParamHolder {
    }
}
