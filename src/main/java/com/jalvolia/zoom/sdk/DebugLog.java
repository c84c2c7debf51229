/*
 * Writes debug messages under the "ZoomSDK" tag, as "message: detail" when a detail is given;
 * startLog and log(message) give none.
 */
package com.jalvolia.zoom.sdk;

import android.util.Log;

/** Debug trace of the SDK's steps. */
final class DebugLog {
    static void startLog(String message) {
        log(message, null);
    }

    static void log(String message) {
        log(message, null);
    }

    static void log(String message, String detail) {
        Log.d("ZoomSDK", detail == null ? message : message + ": " + detail);
    }
}
