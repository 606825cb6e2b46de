/*
 * Stand-in for a Google Maps circle (a shim to the Play services app): it keeps its center, radius
 * and visibility.
 */
package com.google.android.gms.maps.model;

public class Circle {

    private final LatLng center;
    private final double radius;
    private boolean visible = true;

    public Circle(CircleOptions options) {
        this.center = options.center;
        this.radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
