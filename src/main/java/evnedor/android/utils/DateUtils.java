/*
 * Extends the commons-lang3 date utilities with time-zone shifting, an expiry test and two
 * fixed-pattern formatters. get and fixTimeZone add the offset difference between the target zone
 * and the calendar's zone, so the returned Date reads, in the calendar's zone, as the target
 * zone's wall-clock time.
 */
package evnedor.android.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils extends org.apache.commons.lang3.time.DateUtils {

    private static final String DATETIME_FORMAT_PATTERN = "dd/MM/yyyy HH:mm:ss";

    /**
     * SimpleDateFormat is not thread-safe, so each shared instance is used only under its own
     * lock.
     */
    private static final SimpleDateFormat dfFileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    private static final SimpleDateFormat dfDtTm = new SimpleDateFormat(DATETIME_FORMAT_PATTERN);

    public static Date now() {
        return new Date();
    }

    public static Date get(final Date date, final TimeZone timeZone) {
        if (date == null) {
            return null;
        }
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return DateUtils.get(calendar, timeZone);
    }

    public static Date get(final Calendar calendar, final TimeZone timeZone) {
        return DateUtils.fixTimeZone(calendar, timeZone);
    }

    /**
     * Changes the passed calendar, with offsets taken at its instant; a UTC calendar and a UTC+3
     * target add 10800000 ms.
     */
    public static Date fixTimeZone(final Calendar calendar, final TimeZone timeZone) {
        if (!calendar.getTimeZone().equals(timeZone)) {
            final int tzDiff = DateUtils.getTimeZoneDiference(timeZone, calendar);
            if (tzDiff != 0) {
                calendar.add(Calendar.MILLISECOND, tzDiff);
            }
        }
        return calendar.getTime();
    }

    private static int getTimeZoneDiference(final TimeZone timeZone, final Calendar calendar) {
        return timeZone.getOffset(calendar.getTimeInMillis()) - calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
    }

    /**
     * True once data plus expire units of field (a Calendar constant) lies before now; for
     * example, DAY_OF_MONTH with 7 becomes true after a week.
     */
    public static boolean expired(final Date data, final int field, final int expire) {
        final Calendar dataFuturaCal = Calendar.getInstance();
        dataFuturaCal.setTime(data);
        dataFuturaCal.add(field, expire);
        return dataFuturaCal.before(Calendar.getInstance());
    }

    public static String formatFileName(final Date date) {
        if (date == null) {
            return null;
        }
        synchronized (dfFileName) {
            return dfFileName.format(date);
        }
    }

    public static String formatDateTime(final Date date) {
        if (date == null) {
            return null;
        }
        synchronized (dfDtTm) {
            return dfDtTm.format(date);
        }
    }

}
