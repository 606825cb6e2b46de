package evnedor.android.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import evnedor.android.service.CheckStartReceiver;
import evnedor.android.utils.NotificationUtils;
import evnedor.commons.utils.StringUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Calendar;
import java.util.UUID;

import timber.log.Timber;

/**
 * App-wide helpers: the broadcast actions the screens and the service talk through, the app's
 * folders, its install id and the alarm that keeps the service running.
 */
public class EvneDorUtils {

    public static synchronized void onAppCreate(Context context) {
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        NotificationUtils.createNotificationChannelGeral(context);
    }

    /**
     * Crash reports name the user by the phone number saved at sign-in.
     */
    public static void configureCrashlytics(SharedPreferences preferences) {
        String phone = preferences.getString("phone_number", null);
        if (StringUtils.isNotBlank(phone)) {
            FirebaseCrashlytics.getInstance().setUserId(phone);
        }
    }

    private static String getBroadcast(Context context, String name) {
        return context.getPackageName() + "." + name;
    }

    public static String getBroadcastServiceCommand(Context context) {
        return getBroadcast(context, "SERVICE_COMMAND");
    }

    public static String getBroadcastCheckPhoneNumber(Context context) {
        return getBroadcast(context, "CHECK_PHONE_NUMBER");
    }

    public static String getBroadcastClipStateChange(Context context) {
        return getBroadcast(context, "CLIP_STATE_CHANGE");
    }

    public static String getBroadcastLogin(Context context) {
        return getBroadcast(context, "LOGIN");
    }

    public static String getBroadcastUploadProgress(Context context) {
        return getBroadcast(context, "UPLOAD_PROGRESS");
    }

    public static String getBroadcastTerceiro(Context context) {
        return getBroadcast(context, "TERCEIRO");
    }

    public static String getBroadcastLocationUpdate(Context context) {
        return getBroadcast(context, "LOCATION_UPDATE");
    }

    public static String getBroadcastSetLocation(Context context) {
        return getBroadcast(context, "SET_LOCATION");
    }

    /**
     * Service command 7: the database threads look for work at once.
     */
    public static void broadcastWakeUpDatabaseThread(Context context) {
        Intent intent = new Intent(getBroadcastServiceCommand(context));
        intent.putExtra("cmd", 7);
        context.sendBroadcast(intent);
    }

    /**
     * The folder for the files the user picks or takes before they are posted.
     */
    public static File getEvneDorDir(Context context) {
        File dir = new File(context.getFilesDir(), "evnedor");
        dir.mkdirs();
        return dir;
    }

    /**
     * The cache of files downloaded for viewing.
     */
    public static File getEvneDorTempDir(Context context) {
        File dir = new File(context.getCacheDir(), "evnedor");
        dir.mkdirs();
        return dir;
    }

    /**
     * The cached download saved under this name, whatever its extension, or null.
     */
    public static File getEvneDorTempFileByName(Context context, String name) {
        File[] files = getEvneDorTempDir(context).listFiles((dir, fileName) -> fileName.startsWith(name + "."));
        return files != null && files.length > 0 ? files[0] : null;
    }

    public static boolean checkEvneDorStorageSpace(Context context, long length) {
        return getEvneDorTempDir(context).getUsableSpace() > length;
    }

    /**
     * A random id made on first use and kept in the preferences.
     */
    public static synchronized String getInstallId(SharedPreferences preferences) {
        String installId = preferences.getString("install_id", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            preferences.edit().putString("install_id", installId).commit();
        }
        return installId;
    }

    /**
     * Forgets the saved account, so the next start asks for the phone again.
     */
    public static void resetAccessKey(SharedPreferences preferences) {
        preferences.edit().remove("access_token").remove("phone_number").commit();
    }

    private static PendingIntent getCheckStartIntent(Context context) {
        Intent intent = new Intent(context, CheckStartReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void setCheckStartAlarm(Context context, Calendar alarmTime) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), getCheckStartIntent(context));
    }

    public static void setCheckStartRepeatingAlarm(Context context, Calendar alarmTime, long interval) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), interval, getCheckStartIntent(context));
    }
}
