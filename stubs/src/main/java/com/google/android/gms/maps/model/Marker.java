/*
 * Stand-in for a Google Maps marker (a shim to the Play services app): it keeps its place, title
 * and snippet.
 */
package com.google.android.gms.maps.model;

public class Marker {

    private final LatLng position;
    private final String title;
    private String snippet;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void showInfoWindow() {
    }
}
