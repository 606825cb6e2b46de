/*
 * Wraps Android version differences and platform services in stateless static helpers.
 * Version-sensitive calls test Build.VERSION.SDK_INT and either delegate to a sibling class for
 * newer releases or run a private internal* fallback built on older or deprecated APIs. Other
 * helpers cover runtime permissions, calendar lookup, clipboard, lock-screen window flags, device
 * identifiers and app version. Network monitoring pairs two calls: registration stores a monitor
 * object on the NetworkCallback, and unregistration reads it back and casts it by the same version
 * test.
 */
package evnedor.android.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.CalendarContract;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import evnedor.android.net.NetworkCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CompatibilityUtils {
    /**
     * Each call fills a fresh Point through Display.getSize, with x as the display width and y as
     * its height, in pixels.
     */
    public static Point getSize(Display display) {
        Point p = new Point();
        display.getSize(p);
        return p;
    }

    /**
     * Returns true only if every permission is already granted. Otherwise it requests just the
     * missing ones and returns false at once, and the answer arrives later in
     * onRequestPermissionsResult under requestCode. For example, with CAMERA granted and storage
     * denied, only storage is requested. An empty array requests nothing and returns true.
     */
    public static boolean checkPermissions(Activity activity, String[] permissions, int requestCode) {
        List<String> permissionsNeed = new ArrayList<>(permissions.length);
        for (String permission : permissions) {
            int p = ContextCompat.checkSelfPermission(activity, permission);
            if (p != PackageManager.PERMISSION_GRANTED) {
                permissionsNeed.add(permission);
            }
        }
        if (permissionsNeed.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissionsNeed.toArray(new String[0]), requestCode);
            return false;
        }
        return true;
    }

    /**
     * Checks without prompting and stops at the first denied permission; an empty array gives
     * true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            int p = ContextCompat.checkSelfPermission(context, permission);
            if (p != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static Drawable getDrawable(Context context, int id) {
        return CompatibilityUtils21.getDrawable(context, id);
    }


    /**
     * Always holds the two storage permissions and adds CAMERA only when the device reports some
     * camera, so the array has two or three entries.
     */
    public static String[] getStorageAndCameraPermission(Context context) {
        final ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (supportCamera(context)) {
            permissions.add(Manifest.permission.CAMERA);
        }
        return permissions.toArray(new String[0]);
    }

    public static String[] getStoragePermission() {
        final ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissions.toArray(new String[0]);
    }

    public static void removeOnGlobalLayoutListener(ViewTreeObserver vto, ViewTreeObserver.OnGlobalLayoutListener list) {
        vto.removeOnGlobalLayoutListener(list);
    }

    public static boolean supportCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * SDK_INT above Q means Android 11 or later, which gets a FileProvider content URI; older
     * releases get a plain file URI.
     */
    public static Uri getUriFromFile(Context context, File file) {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return CompatibilityUtils30.getUriFromFile(context, file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Tries three ever looser filters: visible and primary, then visible, then any calendar. Each
     * query is sorted by ascending _ID, so the lowest matching id wins. Returns null without
     * READ_CALENDAR or when every pass is empty. For example, with no primary calendar and visible
     * ids 3 and 7, the second pass returns id 3.
     */
    public static Calendar getDefaultCalendar(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Verifica a permissão para acessar os calendários
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) !=
                PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // Tenta obter o calendário primário
        Cursor cur = cr.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.CALENDAR_TIME_ZONE,
                        CalendarContract.Calendars.ACCOUNT_NAME,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                CalendarContract.Calendars.VISIBLE + "=1 AND " + CalendarContract.Calendars.IS_PRIMARY + "=1", null, CalendarContract.Calendars._ID + " ASC");
        // moveToNext on a fresh cursor lands on the first row, from which Calendar is built; a
        // null or empty cursor falls through to the next pass.
        if (cur != null && cur.moveToNext()) {
            return new Calendar(cur);
        }
        // Tenta obter qualquer calendário visível
        cur = cr.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.CALENDAR_TIME_ZONE,
                        CalendarContract.Calendars.ACCOUNT_NAME,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                CalendarContract.Calendars.VISIBLE + " = 1", null, CalendarContract.Calendars._ID + " ASC");

        if (cur != null && cur.moveToNext()) {
            return new Calendar(cur);
        }
        // Se ainda não conseguiu, tenta encontrar qualquer calendário
        cur = cr.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.CALENDAR_TIME_ZONE,
                        CalendarContract.Calendars.ACCOUNT_NAME,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                null, null, CalendarContract.Calendars._ID + " ASC");

        if (cur != null && cur.moveToNext()) {
            return new Calendar(cur);
        }
        return null;
    }

    /**
     * Only Wi-Fi or Ethernet counts as fast. SDK_INT above P means Android 10 or later, which uses
     * the capability check in CompatibilityUtils28.
     */
    static boolean isFastConnection(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return CompatibilityUtils28.isFastConnection(context);
        } else {
            return internalIsFastConnection(context);
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean internalIsFastConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            if (ni != null && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                // Unlike that check, this one also requires the network to be connected.
                return ni.isConnected();
            }
        }
        return false;
    }

    public static void setClipboardText(Context context, String label, String value) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
        }
    }

    /**
     * Sets or clears four behaviours together: turning the screen on, keeping it on, dismissing
     * the keyguard and showing over the lock screen. From Android 8.1, turn-on and
     * show-when-locked go through CompatibilityUtils27. Passing false undoes what true set.
     */
    public static void setKeepScreenActive(Activity activity, boolean active) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            CompatibilityUtils27.setTurnScreenOn(activity, active);
        } else {
            internalSetTurnScreenOn(activity, active);
        }

        if (active) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The keyguard flag is only touched below Android 8.0; later releases get nothing for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            internalSetDismissKeyguard(activity, active);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            CompatibilityUtils27.setShowWhenLocked(activity, active);
        } else {
            internalSetShowWhenLocked(activity, active);
        }

    }

    private static void internalSetDismissKeyguard(Activity activity, boolean active) {
        if (active) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    private static void internalSetShowWhenLocked(Activity activity, boolean active) {
        if (active) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    private static void internalSetTurnScreenOn(Activity activity, boolean active) {
        if (active) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Before Android 8.0, both getImei and getMeid fall back to getDeviceId and so return the same
     * value. The permission lint is suppressed, so callers must already hold the phone-state
     * permission.
     */
    @SuppressLint("MissingPermission")
    static String getImei(TelephonyManager tm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return CompatibilityUtils26.getImei(tm);
        } else {
            return internalGetDeviceId(tm);
        }
    }

    @SuppressLint("MissingPermission")
    static String getMeid(TelephonyManager tm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return CompatibilityUtils26.getMeid(tm);
        } else {
            return internalGetDeviceId(tm);
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String internalGetDeviceId(TelephonyManager tm) {
        return tm.getDeviceId();
    }

    @SuppressLint("MissingPermission")
    static String getDeviceId(TelephonyManager tm) {
        return internalGetDeviceId(tm);
    }

    private static long internalGetAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = manager.getPackageInfo(
                context.getPackageName(), 0);
        return info.versionCode;
    }

    /**
     * Android 9 and later read the long version code through CompatibilityUtils28, while older
     * releases widen the int field. A failed package lookup prints the trace and returns 0.
     */
    public static long getAppVersionCode(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return CompatibilityUtils28.getAppVersionCode(context);
            } else {
                return internalGetAppVersionCode(context);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @SuppressWarnings("deprecation")
    private static void internalLogNetworkInfo(String tag, ConnectivityManager cm) {
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            Timber.tag(tag).w("Connectivity changed: type=" + ni.getType() + " connected=" + ni.isConnected());
        } else {
            Timber.tag(tag).w("Connectivity changed: networkInfo is null");
        }
    }

    public static void logNetworkInfo(String tag, ConnectivityManager cm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CompatibilityUtils28.logNetworkInfo(tag, cm);
        } else {
            internalLogNetworkInfo(tag, cm);
        }
    }

    /**
     * Below Android 9 a BroadcastReceiver is used, and from 9 on a
     * ConnectivityManager.NetworkCallback. Either object is stored on callback so
     * unregisterNetworkCallback can remove it later with the same instance.
     */
    public static void registerNetworkCallback(Context context, final NetworkCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CompatibilityUtils28.registerNetworkCallback(context, callback);
        } else {
            internalRegisterNetworkCallback(context, callback);
        }
    }

    private static void internalRegisterNetworkCallback(final Context context, final NetworkCallback callback) {
        // Fires on every connectivity-change broadcast, whether a network came up or went away,
        // and passes the receiver's context to onAvailable.
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                callback.onAvailable(context);
            }
        };
        context.registerReceiver(br, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        callback.setNetworkMonitorObject(br);
    }

    /**
     * Call only after registerNetworkCallback with the same callback, since the stored object is
     * cast by the same version test.
     */
    public static void unregisterNetworkCallback(Context context, NetworkCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) callback.getNetworkMonitorObject());
            }
        } else {
            context.unregisterReceiver((BroadcastReceiver) callback.getNetworkMonitorObject());
        }
    }

    /**
     * Uses the fixed request code 0, so the answer reaches onRequestPermissionsResult under 0.
     */
    public static void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                0);
    }

    /**
     * True if any of the AC, USB or wireless plug bits is set. With AC=1, USB=2 and WIRELESS=4 the
     * mask is 7, so status 2 gives 2 & 7 = 2, which is true, and status 0 gives false.
     */
    static boolean isCharging(int status) {
        return (status & (BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB
                | BatteryManager.BATTERY_PLUGGED_WIRELESS)) != 0;
    }
}
