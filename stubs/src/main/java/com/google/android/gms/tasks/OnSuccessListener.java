/*
 * Stand-in for a Google Play services task listener (a shim to the Play services app).
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {

    void onSuccess(T result);
}
