/*
 * Reports facts about the device, OS, app, screen and free space through plain getters. Each
 * getter reads its value afresh on every call, from Build, a system property, the display metrics,
 * StatFs or the helper utilities. Only getDeviceId and getDeviceInfo use the preferences: the
 * first falls back to the stored install id, the second checks a stored flag.
 */
package evnedor.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import evnedor.android.utils.AndroidUtils;
import evnedor.android.utils.CompatibilityUtils;

/**
 * The device facts the phone reports when it checks its number and when it logs in.
 */
public class PhoneInfo {

    private final Context context;
    private final SharedPreferences preferences;

    public PhoneInfo(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    public String getPhoneManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getPhoneModel() {
        return Build.MODEL;
    }

    public String getPhoneOs() {
        return "Android";
    }

    public String getPhoneOsVersion() {
        return AndroidUtils.getOsVersion();
    }

    public String getPhoneOsBuild() {
        return Build.DISPLAY;
    }

    public String getPhoneOsKernel() {
        // The os.version system property, which on Android holds the Linux kernel version.
        return System.getProperty("os.version");
    }

    public String getPhoneAppVersion() {
        return AndroidUtils.getAppVersion(context);
    }

    public long getPhoneAppVersionCode() {
        return CompatibilityUtils.getAppVersionCode(context);
    }

    /**
     * The screen's diagonal in inches.
     */
    public double getScreenSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        // The inch sizes come from pixels over dots per inch, and the diagonal is rounded to one
        // decimal. Example: 1080x1920 px at 400 dpi gives 2.7 and 4.8 in; the root of 30.33 is
        // 5.507, times 10 rounds to 55, so the result is 5.5.
        return Math.round(Math.sqrt(width * width + height * height) * 10) / 10.0;
    }

    public String getScreenResolution() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * The telephony id where the system still gives one, else the app's install id.
     */
    public String getDeviceId() {
        String deviceId = AndroidUtils.getDeviceId(context);
        // On null, the install id is used instead; it is made and stored on first use, so later
        // calls give the same value.
        return deviceId != null ? deviceId : EvneDorUtils.getInstallId(preferences);
    }

    public String getCountryCode() {
        return AndroidUtils.getCountryCode(context);
    }

    public long getDataFreeSpace() {
        // Bytes free to this app on the data partition, as StatFs reports them.
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public long getExternalStorageFreeSpace() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    public String getWebviewApp() {
        PackageInfo webView = WebView.getCurrentWebViewPackage();
        // Null when the system names no current WebView package.
        return webView != null ? webView.packageName : null;
    }

    public String getWebviewVersion() {
        PackageInfo webView = WebView.getCurrentWebViewPackage();
        return webView != null ? webView.versionName : null;
    }

    /**
     * Sent only while the server asks for it (device_info from the login reply).
     */
    public String getDeviceInfo() {
        // Null unless the saved flag is true. When it is true, the result reads, for example,
        // charging=true fastConnection=false.
        if (!preferences.getBoolean("device_info", false)) {
            return null;
        }
        return "charging=" + AndroidUtils.isCharging(context) + " fastConnection=" + AndroidUtils.isFastConnection(context);
    }
}
