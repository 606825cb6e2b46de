/*
 * Stand-in for the Google Play services location settings client (a shim to the Play services
 * app): the location settings are satisfied.
 */
package com.google.android.gms.location;

import com.google.android.gms.tasks.Task;

public class SettingsClient {

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        return Task.forResult(new LocationSettingsResponse());
    }
}
