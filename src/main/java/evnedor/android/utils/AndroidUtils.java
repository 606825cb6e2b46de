/*
 * Static helpers that read device and app details (OS and app version, a telephony device id, app
 * label, charging and connection state, country) and that build or launch view and pick intents.
 * Most helpers catch failures and return null or false instead of throwing.
 */
package evnedor.android.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import evnedor.commons.utils.StringUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AndroidUtils {

    public static String getOsVersion() {
        // Formats as the release name followed by the SDK level in parentheses.
        return Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Combines versionName with the version code in parentheses; returns null if the package
     * lookup fails.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = packageInfo.versionName;
            long code = CompatibilityUtils.getAppVersionCode(context);
            version += " (" + code + ")";
            return version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    public static String getDeviceId(Context context) {
        try {

            // Android 10 (Q) and later always get null, before any permission check.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return null;
            }

            // Without READ_PHONE_STATE, the method falls through to null; with it, a prefix labels
            // the kind of id by phone type.
            if (CompatibilityUtils.hasPermissions(context, new String[]{Manifest.permission.READ_PHONE_STATE})) {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                switch (manager.getPhoneType()) {
                    case TelephonyManager.PHONE_TYPE_GSM:
                        return "IMEI: " + CompatibilityUtils.getImei(manager);
                    case TelephonyManager.PHONE_TYPE_CDMA:
                        return "MEID/ESN: " + CompatibilityUtils.getMeid(manager);
                    case TelephonyManager.PHONE_TYPE_NONE:
                        return "NONE: " + CompatibilityUtils.getDeviceId(manager);
                    case TelephonyManager.PHONE_TYPE_SIP:
                        return "SIP: " + CompatibilityUtils.getDeviceId(manager);
                    default:
                        return "UNKNOWN: " + CompatibilityUtils.getDeviceId(manager);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getApplicationName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return context.getString(packageInfo.applicationInfo.labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings({"deprecation", "SameParameterValue"})
    public static boolean isCharging(Context context) {
        try {
            // A null receiver returns the last sticky battery broadcast without registering
            // anything; EXTRA_PLUGGED defaults to -1 when absent.
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) {
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                return CompatibilityUtils.isCharging(plugged);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * @return Returns true if the connection is fast enough, false otherwise.
     */
    public static boolean isFastConnection(Context context) {
        try {
            // Any exception from the check is reported as a slow connection.
            return CompatibilityUtils.isFastConnection(context);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Tries the network country, then the SIM country, then the default locale. The telephony
     * values are lowercase ISO codes, while Locale.getCountry is uppercase.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = telephonyManager.getNetworkCountryIso();

        if (StringUtils.isNotBlank(countryCode)) {
            return countryCode;
        }

        countryCode = telephonyManager.getSimCountryIso();
        if (StringUtils.isNotBlank(countryCode)) {
            return countryCode;
        }

        return Locale.getDefault().getCountry();
    }

    /**
     * mimeConfig is a JSON object that maps a MIME type to an ordered array of preferred package
     * names. The first listed package that can handle the intent is pinned with setPackage. For
     * example, given {"application/pdf":["a","b"]} with only b able to handle the intent, the
     * intent goes to b. With no match, the system chooses the app.
     */
    public static void openUri(Context context, Uri uri, String mimeType, String mimeConfig) {

        // The read grant lets the chosen app open content URIs it could not otherwise read.
        final Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (StringUtils.isBlank(mimeType)) {
            intent.setData(uri);
        } else {
            intent.setDataAndType(uri, mimeType);
            if (mimeConfig != null) {
                // getAsJsonArray yields null when the MIME type has no entry, which the next check
                // handles.
                JsonArray array = new JsonParser().parse(mimeConfig).getAsJsonObject().getAsJsonArray(mimeType);
                if (array != null && array.size() > 0) {
                    // Queried after setDataAndType, so the list only holds activities able to view
                    // this URI and type.
                    List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent, 0);
                    for (int i = 0; i < array.size(); i++) {
                        String packageName = array.get(i).getAsString();
                        if(contains(infoList, packageName)) {
                            intent.setPackage(packageName);
                            break;
                        }
                    }
                }
            }
        }

        context.startActivity(intent);
    }

    private static boolean contains(List<ResolveInfo> info, String packageName) {
        for (ResolveInfo resolveInfo : info) {
            if (StringUtils.equals(resolveInfo.activityInfo.packageName, packageName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * EXTRA_MIME_TYPES lets a picker accept several types at once: images and videos always, and
     * PDF only when allowPdf is true.
     */
    public static void addExtraMimeTypes(Intent intent, boolean allowPdf) {
        List<String> allowedTypes = new ArrayList<>();
        allowedTypes.add("image/*");
        allowedTypes.add("video/*");
        if (allowPdf) {
            allowedTypes.add("application/pdf");
        }
        intent.putExtra(Intent.EXTRA_MIME_TYPES, allowedTypes.toArray(new String[0]));
    }
}
