/*
 * Stand-in for the Google Play services location settings request (a shim to the Play services
 * app).
 */
package com.google.android.gms.location;

public class LocationSettingsRequest {

    public static class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean alwaysShow) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
