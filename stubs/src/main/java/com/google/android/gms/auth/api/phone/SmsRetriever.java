/*
 * Stand-in for the Google Play services SMS retriever (a shim to the Play services app): the
 * retriever starts, and a retrieved SMS arrives as a broadcast of SMS_RETRIEVED_ACTION with its
 * text in EXTRA_SMS_MESSAGE.
 */
package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public class SmsRetriever {

    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

    public static SmsRetriever getClient(Context context) {
        return new SmsRetriever();
    }

    public Task<Void> startSmsRetriever() {
        return Task.forResult(null);
    }
}
