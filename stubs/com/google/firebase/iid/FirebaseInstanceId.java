// Stand-in (stubs/): push-messaging instance id; one random token per run.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    /**
     * Unlike Firebase, new every run.
     */
    private final String token = "fcm-" + UUID.randomUUID();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public String getToken() {
        return token;
    }
}
