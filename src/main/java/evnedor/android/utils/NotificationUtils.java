/*
 * On API 26 and above, createNotificationChannelGeral must run before any notification is posted,
 * because builder ties every notification to CHANNEL_GERAL. Both public factories share builder
 * and differ only in auto-cancel versus ongoing.
 */
package evnedor.android.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import evnedor.android.R;

import java.util.Date;

/**
 * Builds the app's notifications, all on its one channel.
 */
public class NotificationUtils {

    /**
     * Channels are keyed by this id; a different id would be a new channel, without the user's
     * settings for the old one.
     */
    public static final String CHANNEL_GERAL = "geral";

    public static void createNotificationChannelGeral(Context context) {
        // Below API 26 there are no channels, and builder uses the constructor that takes none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not change its importance, so this
            // is safe to call on every start.
            NotificationChannel channel = new NotificationChannel(CHANNEL_GERAL, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /**
     * A notification that opens the intent's activity when tapped and goes away.
     */
    public static Notification createNotificationGeral(Context context, int requestCode, Intent intent, int icon,
                                                       String titulo, String mensagem, Date data) {
        return builder(context, requestCode, intent, icon, titulo, mensagem, data)
                .setAutoCancel(true)
                .build();
    }

    /**
     * A notification the user cannot swipe away, for the screens the phone is dedicated to.
     */
    public static Notification createNotificationPermanente(Context context, int requestCode, Intent intent, int icon,
                                                            String titulo, String mensagem, Date data) {
        return builder(context, requestCode, intent, icon, titulo, mensagem, data)
                .setOngoing(true)
                .build();
    }

    /**
     * Suppresses the deprecation warning of the channel-less constructor kept for API levels below
     * 26.
     */
    @SuppressWarnings("deprecation")
    private static Notification.Builder builder(Context context, int requestCode, Intent intent, int icon,
                                                      String titulo, String mensagem, Date data) {
        // A PendingIntent with the same requestCode and an equal intent is reused, and
        // FLAG_UPDATE_CURRENT gives it the newest extras, so such notifications all open with the
        // latest data.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_GERAL) : new Notification.Builder(context);
        return builder
                .setSmallIcon(icon)
                .setContentTitle(titulo)
                .setContentText(mensagem)
                .setStyle(new Notification.BigTextStyle().bigText(mensagem))
                .setWhen(data.getTime())
                .setContentIntent(pendingIntent);
    }
}
