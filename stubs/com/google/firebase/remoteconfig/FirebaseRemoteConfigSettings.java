// Stand-in (stubs/): settings of the Remote Config replacement; it has no developer mode.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {
    }

    public boolean isDeveloperModeEnabled() {
        // Fixed at false here.
        return false;
    }

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
