package evnedor.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import evnedor.android.data.ClipRecebido;
import evnedor.android.data.DatabaseHandler;

/**
 * Receives the check-start alarm and the end of boot, and makes sure the service runs. A restart
 * drops every alarm, so on boot the reminders of the events still to come are set again.
 */
public class CheckStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SchedulerManager schedulerManager = new SchedulerManager();
            for (ClipRecebido clip : DatabaseHandler.getInstance(context).listClipsParaLembrete()) {
                schedulerManager.set(context, clip);
            }
        }
        MessageService.checkStartService(context);
    }
}
