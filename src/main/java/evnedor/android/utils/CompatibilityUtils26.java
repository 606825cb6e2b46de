package evnedor.android.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;

/**
 * Implementations for API 26 and above, reached from CompatibilityUtils after a version check.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
class CompatibilityUtils26 {

    @SuppressLint({"MissingPermission", "HardwareIds"})
    static String getImei(TelephonyManager tm) {
        return tm.getImei();
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    static String getMeid(TelephonyManager tm) {
        return tm.getMeid();
    }
}
