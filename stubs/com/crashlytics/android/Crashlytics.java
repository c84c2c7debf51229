// Stand-in (stubs/): crash report service; logs the user data, messages and exceptions it is given.
package com.crashlytics.android;

import android.util.Log;

/**
 * Only writes to Logcat; unlike the real Crashlytics, nothing is recorded or uploaded.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user id " + identifier);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name " + name);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "user e-mail " + email);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }
}
