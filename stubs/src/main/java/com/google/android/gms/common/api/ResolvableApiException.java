/*
 * Stand-in for a Google Play services failure the user can resolve (a shim to the Play services
 * app): it opens the location settings screen for a result.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

public class ResolvableApiException extends ApiException {

    public ResolvableApiException(int statusCode) {
        super(statusCode);
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
