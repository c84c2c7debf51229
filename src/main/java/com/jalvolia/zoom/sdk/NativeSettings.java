/*
 * Static wrappers that each pass their argument unchanged to one ZoomNativeBridge method. Callers
 * set session options through these named methods without touching the bridge directly; the
 * key/value form passes both arguments through.
 */
package com.jalvolia.zoom.sdk;

/** Session settings passed on to the native library through ZoomNativeBridge. */
final class NativeSettings {
    static void setAuditTrailEnabled(boolean enabled) {
        ZoomNativeBridge.o(enabled);
    }

    static void setAuditTrailHeight(int height) {
        ZoomNativeBridge.m(height);
    }

    static void setCodeEnabled(boolean enabled) {
        ZoomNativeBridge.q(enabled);
    }

    static void setCodeDisabled(boolean disabled) {
        ZoomNativeBridge.C(disabled);
    }

    static void setScore(double score) {
        ZoomNativeBridge.z(score);
    }

    static void setOption(String key, int value) {
        ZoomNativeBridge.v(key, value);
    }

    static void setLowLightTolerance(int tolerance) {
        ZoomNativeBridge.u(tolerance);
    }

    static void setTimeoutSeconds(int seconds) {
        ZoomNativeBridge.w(seconds);
    }
}
