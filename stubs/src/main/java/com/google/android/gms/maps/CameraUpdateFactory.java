/*
 * Stand-in for the Google Maps camera factory (a shim to the Play services app).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds);
    }
}
