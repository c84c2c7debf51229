// Stand-in (stubs/): crash report service; logs the reports it is given.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        // Only logs here; FirebaseCrash uploads the report.
        Log.w("FirebaseCrash", "report", throwable);
    }
}
