/*
 * Alarms set by SchedulerManager arrive here, and their extras take the same path as push data.
 */
package evnedor.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a reminder's alarm and shows its notification.
 */
public class SchedulerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without extras is ignored.
        if (intent.getExtras() != null) {
            EvneDorClient.getInstance().doNotificationReceive(context, intent.getExtras());
        }
    }
}
