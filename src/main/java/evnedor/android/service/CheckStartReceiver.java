package evnedor.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the check-start alarm and the end of boot, and makes sure the service runs.
 */
public class CheckStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MessageService.checkStartService(context);
    }
}
