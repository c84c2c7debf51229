package com.jalvolia.zoom.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** A random client id, made once per install and kept in the SDK's settings. */
final class DeviceIds {
    static String getClientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("zoom.sdk.settings", Context.MODE_PRIVATE);
        String id = prefs.getString("clientId", null);
        // The first call generates and stores the id, and later calls return the stored one.
        // Clearing the app's data yields a new id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("clientId", id).apply();
        }
        return id;
    }
}
