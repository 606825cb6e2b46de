/*
 * Stand-in for Firebase Crashlytics, which no machine here has: it records nothing remote and
 * only writes what it is given to the device log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "non-fatal", throwable);
    }

    public void setCustomKey(String key, int value) {
        Log.i(TAG, key + "=" + value);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    public void setUserId(String id) {
        Log.i(TAG, "user=" + id);
    }
}
