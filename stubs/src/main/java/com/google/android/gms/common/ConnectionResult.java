/*
 * Stand-in for the Google Play services connection result (a shim to the Play services app).
 */
package com.google.android.gms.common;

public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
