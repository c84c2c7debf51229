// Stand-in (stubs/): state of the Remote Config replacement (see FirebaseRemoteConfig.getInfo).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {
    FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    FirebaseRemoteConfigInfo() {
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return settings;
    }
}
