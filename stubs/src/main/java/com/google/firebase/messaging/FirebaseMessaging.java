/*
 * Stand-in for Firebase Messaging (push), which no machine here has: as on a phone with no push
 * service, its token task fails.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Task.forFailure(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
