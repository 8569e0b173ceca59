// Stand-in for the Google Play services client API (a client of the Play services host app, which
// no machine here has): only the members this project calls.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;
    private long fastestInterval = 600000;
    private int priority = 102;

    public LocationRequest setInterval(long millis) {
        // Unlike Play services, no negative check or fastest-interval update.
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

    /**
     * The shortest time between two fixes.
     */
    long getMinTime() {
        return Math.min(interval, fastestInterval);
    }

    boolean isHighAccuracy() {
        return priority == PRIORITY_HIGH_ACCURACY;
    }
}
