// Stand-in (stubs/): social/ads SDK start-up; logs the call.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        // Only logs, unlike the real SDK start-up.
        Log.i("FacebookSdk", "initialized for " + context.getPackageName());
    }
}
