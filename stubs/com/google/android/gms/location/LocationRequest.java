// Stand-in (stubs/): plain stand-in for the Google Play services app; how often updates are wanted.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    /**
     * Starts at 0 here; the real class has a nonzero default.
     */
    private long fastestInterval;
    private int priority;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long getFastestInterval() {
        return fastestInterval;
    }
}
