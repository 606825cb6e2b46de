/*
 * Stand-in for Google Play services location (a shim to the Play services app): the API handle
 * and a settings client that answers as a phone whose location settings are satisfied.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static final Object API = new Object();

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient();
    }
}
