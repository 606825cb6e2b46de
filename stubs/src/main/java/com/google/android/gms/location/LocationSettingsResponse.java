/*
 * Stand-in for the Google Play services location settings answer (a shim to the Play services app).
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
