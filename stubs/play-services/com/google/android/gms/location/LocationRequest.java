// Stands in for Google Play services (com.google.android.gms.location.LocationRequest): how often locations are wanted.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval_ = 3600000L;
    private int priority_ = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest() {
    }

    /**
     * In milliseconds.
     */
    public LocationRequest setInterval(long millis) {
        interval_ = millis;
        return this;
    }

    /**
     * Kept only: the stand-in always hands on to the GPS provider.
     */
    public LocationRequest setPriority(int priority) {
        priority_ = priority;
        return this;
    }

    long getInterval() {
        return interval_;
    }
}
