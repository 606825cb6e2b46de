package evnedor.android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Implementations for API 21 and above, reached from CompatibilityUtils.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class CompatibilityUtils21 {

    static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
