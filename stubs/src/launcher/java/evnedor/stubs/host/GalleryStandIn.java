/*
 * Stand-in for the phone's gallery and file picker (a documents provider), which Robolectric
 * lacks: the files put in it are offered with their type, size and name, and read as streams.
 */
package evnedor.stubs.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GalleryStandIn extends ContentProvider {

    public static final String AUTHORITY = "evnedor.stubs.gallery";

    private final Map<String, String[]> files = new ConcurrentHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Puts a file in the gallery and gives its content URI. */
    public Uri add(String name, String mimeType, byte[] content) throws IOException {
        File file = new File(getContext().getCacheDir(), "gallery-" + name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        files.put(name, new String[]{mimeType, file.getAbsolutePath()});
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] file = files.get(uri.getLastPathSegment());
        MatrixCursor cursor = new MatrixCursor(projection);
        if (file != null) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Files.FileColumns.MIME_TYPE: row[i] = file[0]; break;
                    case MediaStore.Files.FileColumns.SIZE: row[i] = new File(file[1]).length(); break;
                    case MediaStore.Files.FileColumns.DISPLAY_NAME: row[i] = uri.getLastPathSegment(); break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] file = files.get(uri.getLastPathSegment());
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(file[1]), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String[] file = files.get(uri.getLastPathSegment());
        return file != null ? file[0] : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting through the resolver does nothing here and gives null, so files enter the
        // gallery only through add.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
