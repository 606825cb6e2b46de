/*
 * Loads three bundled raw-resource fonts as Typeface objects on first request and keeps each in a
 * static field for later calls. getFontFromRes copies the resource to a temp file in the cache
 * directory, builds the Typeface from that file, then removes the copy.
 */
package evnedor.android.utils;

import android.content.Context;
import android.graphics.Typeface;

import evnedor.android.lib.R;
import evnedor.commons.utils.FileUtils;

import java.io.File;

public class FontUtils {

    private static Typeface ralewayRegular;
    private static Typeface ralewayBold;
    private static Typeface fontAwesome;

    public static Typeface getRalewayRegular(final Context context) {
        if (ralewayRegular == null) {
            ralewayRegular = getFontFromRes(context, R.raw.raleway_regular_webfont);
        }
        return ralewayRegular;
    }

    public static Typeface getRalewayBold(final Context context) {
        if (ralewayBold == null) {
            ralewayBold = getFontFromRes(context, R.raw.raleway_bold_webfont);
        }
        return ralewayBold;
    }

    public static Typeface getFontAwesome(final Context context) {
        if (fontAwesome == null) {
            fontAwesome = getFontFromRes(context, R.raw.fontawesome_webfont);
        }
        return fontAwesome;
    }

    /**
     * Any exception yields Typeface.DEFAULT, and the getters cache that too, so a failed load is
     * not retried while the class stays loaded.
     */
    private static Typeface getFontFromRes(final Context context, final int resource) {
        try {
            final File outFile = File.createTempFile("font", ".ttf", context.getCacheDir());
            FileUtils.copyInputStreamToFile(context.getResources().openRawResource(resource), outFile);
            try {
                return Typeface.createFromFile(outFile);
            } finally {
                // remove the temporary copy, or at least schedule its removal
                if (outFile.exists() && !outFile.delete()) {
                    outFile.deleteOnExit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Typeface.DEFAULT;
        }
    }
}
