/*
 * Stand-in for the Google Play services API failure (a shim to the Play services app).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode) {
        super("status " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
