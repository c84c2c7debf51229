/*
 * Writes info-level "event: detail" lines under "ZoomSDK", or the event alone when there is no
 * detail.
 */
package com.jalvolia.zoom.sdk;

import android.util.Log;

/** Logs notable SDK events. */
final class EventLog {
    static void log(String event, String detail) {
        Log.i("ZoomSDK", detail == null ? event : event + ": " + detail);
    }
}
