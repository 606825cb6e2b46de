package evnedor.android.utils;

import android.database.Cursor;

/**
 * A calendar of the device, read from a CalendarContract.Calendars row queried with _ID,
 * CALENDAR_TIME_ZONE, ACCOUNT_NAME and CALENDAR_DISPLAY_NAME, in that order.
 */
public class Calendar {

    private final long id;
    private final String timeZone;

    public Calendar(Cursor cursor) {
        id = cursor.getLong(0);
        timeZone = cursor.getString(1);
    }

    public long getId() {
        return id;
    }

    public String getTimeZone() {
        return timeZone;
    }
}
