/*
 * Each entry point logs the throwable at error level under "ZoomSDK", with an absent message shown
 * as "null".
 */
package com.jalvolia.zoom.sdk;

import android.util.Log;

/** Logs the errors the SDK catches. */
final class ErrorLogger {
    static void log(Throwable t) {
        Log.e("ZoomSDK", String.valueOf(t.getMessage()), t);
    }

    static void logException(Throwable t) {
        log(t);
    }

    static void report(Throwable t) {
        log(t);
    }
}
