/*
 * Turns a file into a content URI through the androidx FileProvider, using a fixed authority that
 * must match the provider declared in the manifest.
 */
package evnedor.android.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import java.io.File;

@RequiresApi(api = Build.VERSION_CODES.R)
public class CompatibilityUtils30 {
    public static Uri getUriFromFile(Context context, File file) {
        return FileProvider.getUriForFile(context, "evnedor.android.escolasulamericanacoc.provider", file);
    }
}
