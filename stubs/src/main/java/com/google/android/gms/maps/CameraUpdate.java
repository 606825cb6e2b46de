/*
 * Stand-in for a Google Maps camera move (a shim to the Play services app).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {

    final LatLngBounds bounds;

    CameraUpdate(LatLngBounds bounds) {
        this.bounds = bounds;
    }
}
