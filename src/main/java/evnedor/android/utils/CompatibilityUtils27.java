package evnedor.android.utils;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Implementations for API 27 and above, reached from CompatibilityUtils after a version check.
 */
@RequiresApi(api = Build.VERSION_CODES.O_MR1)
class CompatibilityUtils27 {

    static void setTurnScreenOn(Activity activity, boolean active) {
        activity.setTurnScreenOn(active);
    }

    static void setShowWhenLocked(Activity activity, boolean active) {
        activity.setShowWhenLocked(active);
    }
}
