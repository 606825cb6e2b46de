/*
 * Stand-in for the Google Play services location settings status codes (a shim to the Play
 * services app).
 */
package com.google.android.gms.location;

public class LocationSettingsStatusCodes {

    public static final int RESOLUTION_REQUIRED = 6;
}
