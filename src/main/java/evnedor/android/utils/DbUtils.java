package evnedor.android.utils;

import java.util.Date;

/**
 * Conversions between Java values and the INTEGER columns of the database.
 */
public class DbUtils {

    /**
     * Epoch milliseconds, or 0 for null; getDate reads 0 back as null.
     */
    public static long getLong(Date date) {
        return date == null ? 0 : date.getTime();
    }

    public static Date getDate(long value) {
        return value == 0 ? null : new Date(value);
    }

    public static int getInt(boolean value) {
        return value ? 1 : 0;
    }

    public static boolean getBoolean(int value) {
        return value != 0;
    }
}
