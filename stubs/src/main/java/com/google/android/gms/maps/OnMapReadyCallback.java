/*
 * Stand-in for the Google Maps callback (a shim to the Play services app).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
