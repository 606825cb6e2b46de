/*
 * Stand-in for the Google Play services location request (a shim to the Play services app): how
 * often locations are wanted.
 */
package com.google.android.gms.location;

public class LocationRequest {

    private long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
