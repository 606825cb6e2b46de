/*
 * Stand-in for the phone's calendar app (CalendarContract's provider), which Robolectric lacks:
 * one visible, primary calendar and the events apps add to it, kept in memory.
 */
package evnedor.stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.Map;
import java.util.TreeMap;

public class CalendarStandIn extends ContentProvider {

    private final Map<Long, ContentValues> events = new TreeMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if (uri.getPath().startsWith("/calendars")) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case CalendarContract.Calendars._ID: row[i] = 1L; break;
                    case CalendarContract.Calendars.CALENDAR_TIME_ZONE: row[i] = "America/Sao_Paulo"; break;
                    case CalendarContract.Calendars.ACCOUNT_NAME: row[i] = "familia@example.com"; break;
                    case CalendarContract.Calendars.CALENDAR_DISPLAY_NAME: row[i] = "Agenda"; break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        events.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return events.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Edits are ignored here and 0 rows reported, unlike the system calendar provider, which
        // applies them to the matching events.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The events in the calendar, by id. */
    public synchronized Map<Long, ContentValues> getEvents() {
        return new TreeMap<>(events);
    }
}
