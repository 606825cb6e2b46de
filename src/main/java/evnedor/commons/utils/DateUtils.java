package evnedor.commons.utils;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static java.util.Calendar.*;

/**
 * Static date helpers. Unless a TimeZone or Locale is passed, fields are read in the JVM default
 * zone and text uses the default locale. Months follow Calendar and are zero-based throughout, so
 * get(28, 10, 2014) is 28/11/2014.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class DateUtils extends org.apache.commons.lang3.time.DateUtils {

    private static final String DATETIME_FORMAT_PATTERN      = "dd/MM/yyyy HH:mm:ss";      //28/11/2014 16:10:00
    private static final String DATETIME_SHORT_FORMAT_PATTERN= "dd/MM/yyyy HH:mm";         //17/02/2015 14:01
    private static final String DATETIME_SHORT_USUAL_FORMAT_PATTERN= "dd/MM/yyyy 'às' HH:mm'h'";         //17/02/2015 às 14:01h
    private static final String DATETIME_LONG_FORMAT_PATTERN = "dd/MM/yyyy HH:mm:ss.SSS"; //28/11/2014 16:10:00.000

    /**
     * 'Z' is quoted literal text, so nothing in the pattern converts to UTC; the zone comes from
     * whichever formatter applies the pattern.
     */
    public static final String DATETIME_JSON_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static final String DATE_FORMAT_PATTERN          = "dd/MM/yyyy";               //28/11/2014

    private static final String TIME_SHORT_FORMAT_PATTERN    = "HH:mm";                    //16:10
    private static final String TIME_FORMAT_PATTERN          = "HH:mm:ss";                 //16:10:00

    /** Fim do mundo: 01/01/9999 00:00:00.000 */
    public static final Date        END_OF_WORLD     = endOfWorld();

    /**
     * SimpleDateFormat keeps mutable state, so each shared instance below is used only inside
     * synchronized on that same instance. Any new use must lock the same way. Methods that take a
     * pattern or a TimeZone build a fresh formatter per call and need no lock.
     */
    private final static SimpleDateFormat dfFileName        = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    private final static SimpleDateFormat df                = new SimpleDateFormat(DATE_FORMAT_PATTERN);

    private final static SimpleDateFormat dfTimeShort       = new SimpleDateFormat(TIME_SHORT_FORMAT_PATTERN);
    private static final SimpleDateFormat dfDtTmSh          = new SimpleDateFormat(DATETIME_SHORT_FORMAT_PATTERN);
    private static final SimpleDateFormat dfDtTmShU         = new SimpleDateFormat(DATETIME_SHORT_USUAL_FORMAT_PATTERN);

    private static final SimpleDateFormat dfDtTm            = new SimpleDateFormat(DATETIME_FORMAT_PATTERN);
    private static final SimpleDateFormat dfDtTmLong        = new SimpleDateFormat(DATETIME_LONG_FORMAT_PATTERN);

    /**
     * EEE and MMM follow the default locale, so the day and month names change with it.
     */
    private static final SimpleDateFormat dfDtLong          = new SimpleDateFormat("EEE, d 'de' MMM 'de' yyyy");

    private static final SimpleDateFormat dfSQL            = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final SimpleDateFormat dfSortable        = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * These two use Locale.US so the names stay in English, and the static block sets both to GMT.
     */
    private static final SimpleDateFormat dfRFC1123        = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    private static final SimpleDateFormat dfRFC11232       = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

    /**
     * These are the inclusive bounds used by isValidMySQLDate. Both are built in the default zone
     * with zero milliseconds, so 31/12/9999 23:59:59.500 already falls outside.
     */
    private static final Date MIN_MYSQL_DATETIME           = get(1, 0, 1000, 0, 0, 0);
    private static final Date MAX_MYSQL_DATETIME           = get(31, 11, 9999, 23, 59, 59);

    /**
     * Pairs of {day, zero-based month}, matched on day and month only, so they apply to every
     * year. {21, 3} is 21/04.
     */
    private static final int[][] feriadosFixos = new int[][]{
            //dia - mes
            { 1, 0 }, //Confraternizacao Universal   01/01
            { 21, 3 }, //Tiradentes                   21/04
            { 1, 4 }, //Dia Trabalho                  01/05
            { 7, 8 }, //Independencia do Brasil       07/09
            { 12, 9 }, //Nossa Senhora Aparecida      12/10
            { 2, 10 }, //Finados                      02/11
            { 15, 10 }, //Proclamacao Republica       15/11
            { 25, 11 }, //Natal                        25/12
    };

    static {
        // Without this, 'z' would print the default zone's name instead of GMT.
        dfRFC1123.setTimeZone(TimeZone.getTimeZone("GMT"));
        dfRFC11232.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Calendar.set with six fields leaves the current milliseconds in place, so MILLISECOND is set
     * separately. The calendar is lenient: day 32 of month 0 becomes 01/02.
     */
    public static Calendar getCalendar(int dia, int mes, int ano, int horas, int minutos, int segundos, int miliSegundo) {

        Calendar calendar = Calendar.getInstance();
        calendar.set(ano, mes, dia, horas, minutos, segundos);
        calendar.set(Calendar.MILLISECOND, miliSegundo);

        return calendar;
    }

    public static Calendar getCalendar(int dia, int mes, int ano, int horas, int minutos, int segundos, int miliSegundo, TimeZone timeZone) {

        Calendar calendar = Calendar.getInstance();
        // The zone is set before the fields, so the fields are read as wall-clock time in
        // timeZone.
        calendar.setTimeZone(timeZone);
        calendar.set(ano, mes, dia, horas, minutos, segundos);
        calendar.set(Calendar.MILLISECOND, miliSegundo);

        return calendar;
    }

    /**
     * Obtem uma data com base nos campos informados.
     */
    public static Date get(int dia, int mes, int ano, int horas, int minutos, int segundos, int miliSegundos) {
        return getCalendar(dia, mes, ano, horas, minutos, segundos, miliSegundos).getTime();
    }

    public static Date get(int dia, int mes, int ano, int horas, int minutos, int segundos) {
        return get(dia, mes, ano, horas, minutos, segundos, 0);
    }

    public static Date get(int day, int month, int year) {
        return get(day, month, year, 0, 0, 0, 0);
    }

    /**
     * Gives midnight of that date in timeZone, not in the default zone.
     */
    public static Date get(int dia, int mes, int ano, TimeZone timeZone) {
        return getCalendar(dia, mes, ano, 0, 0, 0, 0, timeZone).getTime();
    }

    public static Calendar getCalendar(int day, int month, int year) {
        return getCalendar(day, month, year, 0, 0, 0, 0);
    }

    /**
     * Only the time fields carry meaning; the lenient calendar turns day 0, month 0, year 0 into
     * some date outside normal use.
     */
    public static Date getTime(int horas, int minutos, int segundos) {
        return get(0, 0, 0, horas, minutos, segundos, 0);
    }

    /**
     * Tenta converter o texto em uma data com base no formato especificado.
     *
     * @param sDate O texto contendo a data
     * @param sFormato O formato com o qual tentar converter
     * @return A data como resultado da conversao, ou null de nao consegui converter
     */
    public static java.util.Date tryParse(String sFormato, String sDate) {
        // Blank format or text gives null, and so does text that fails to parse. DateFormat.parse
        // reads from the start and may leave trailing text unread. The formatter is lenient, so
        // 31/02/2015 comes back as 03/03/2015.
        if (StringUtils.isBlank(sFormato) || StringUtils.isBlank(sDate)) {
            return null;
        }

        java.util.Date ret = null;
        try {
            ret = new SimpleDateFormat(sFormato).parse(sDate);
        } catch (ParseException ignored) {
        }
        return ret;
    }

    /**
     * Tenta converter o texto em uma data com base no formato especificado.
     *
     * @param currentFormat O formato com o qual tentar converter, que corresponde ao texto
     * @param date O texto contendo a data
     * @return A data como resultado da conversao, ou null se o texto for nulo
     * @throws ParseException em caso de nao converter
     */
    public static java.util.Date parse(String currentFormat, String date) throws ParseException {
        // A blank pattern throws even when date is null. A null date gives null, while an empty
        // one reaches the parser and throws ParseException.
        if (StringUtils.isBlank(currentFormat)) {
            throw new RuntimeException("Formato não informado");
        }

        if (date == null) {
            return null;
        }

        return new SimpleDateFormat(currentFormat).parse(date);
    }

    /**
     * There are no null or blank checks here. The text is read as wall-clock time in timeZone.
     */
    public static java.util.Date parse(String sFormatoAtual, String sData, TimeZone timeZone) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(sFormatoAtual);
        sdf.setTimeZone(timeZone);
        return sdf.parse(sData);
    }

    /**
     * Converte o texto em uma data, com base no formato built-in dd/MM/yyyy.
     *
     * @param date O texto contendo a data
     * @return A data, como resultado da conversao
     * @throws ParseException em caso de nao converter
     */
    public static java.util.Date parseDate(String date) throws ParseException {
        if (date == null) {
            return null;
        }

        synchronized (df) {
            return df.parse(date);
        }
    }

    /**
     * There is no null guard, unlike parseDate, so callers pass non-null "yyyy-MM-dd HH:mm:ss"
     * text.
     */
    public static java.util.Date parseDateSQL(String date) throws ParseException {
        synchronized (dfSQL) {
            return dfSQL.parse(date);
        }
    }

    /**
     * Converte o texto em uma data, com base no formato built-in dd/MM/yyyy. Em
     * caso de não converter, retorna um valor defaul.
     *
     * @param date O texto contendo a data
     * @param defaultVal Valor default
     * @return A data, como resultado da conversao
     */
    public static java.util.Date parseDate(String date, java.util.Date defaultVal) {
        // Blank or unparseable text yields defaultVal, which may itself be null.
        try {
            if (!StringUtils.isBlank(date)) {
                synchronized (df) {
                    return df.parse(date);
                }
            }
        } catch (ParseException ignored) {
        }
        return defaultVal;
    }

    public static java.util.Date parseDateTime(String date, java.util.Date defaultVal) {
        try {
            if (!StringUtils.isBlank(date)) {
                synchronized (dfDtTm) {
                    return dfDtTm.parse(date);
                }
            }
        } catch (ParseException ignored) {
        }
        return defaultVal;
    }

    /**
     * Converte o texto em uma data, com base no formato built-in dd/MM/yyyy HH:mm:ss.
     *
     * @param date O texto contendo a data
     * @return A data, como resultado da conversao
     * @throws ParseException em caso de nao converter
     */
    public static Date parseDateTime(String date) throws ParseException {
        if (date == null) {
            return null;
        }

        synchronized (dfDtTm) {
            return dfDtTm.parse(date);
        }
    }

    /**
     * Converte o texto em uma data, com base no formato built-in dd/MM/yyyy HH:mm:ss.SSS
     *
     * @param date O texto contendo a data
     * @return A data, como resultado da conversao
     * @throws ParseException em caso de nao converter
     */
    public static Date parseDateTimeLong(String date) throws ParseException {
        if (date == null) {
            return null;
        }

        synchronized (dfDtTmLong) {
            return dfDtTmLong.parse(date);
        }
    }

    /**
     * Expects yyyyMMddHHmmssSSS, e.g. 20141128161000000 for 28/11/2014 16:10:00.000. Blank text
     * gives null.
     */
    public static Date parseSortable(String text) throws ParseException {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        synchronized (dfSortable) {
            return dfSortable.parse(text);
        }
    }

    /**
     * SimpleDateFormat fills missing date fields from the epoch, so the result lies on 01/01/1970
     * in the default zone. timeBetween and timeAfter rely on that.
     */
    public static Date parseShortTime(String date) throws ParseException {
        synchronized (dfTimeShort) {
            return dfTimeShort.parse(date);
        }
    }

    public static String formatDateLong(Date date) {
        synchronized (dfDtLong) {
            return dfDtLong.format(date);
        }
    }

    /**
     * Closer dates get shorter patterns: the same day gives "16:10", the same year "28/11 16:10",
     * otherwise "28/11/2014 16:10". All comparisons are against now in the default zone.
     */
    public static String formatSmartDateTime(Date date) {
        if (date == null) return null;
        Date now = new Date();

        String pattern;
        if (isSameDay(now, date))
            pattern = "HH:mm";
        else if (isSameYear(now, date))
            pattern = "dd/MM HH:mm";
        else
            pattern = DATETIME_SHORT_FORMAT_PATTERN;

        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }

    /**
     * Branches are tested in order, so today wins over this month. date must not be null. The MMMM
     * month name follows the default locale.
     */
    public static String formatSmartDate(Date date) {
        String pattern;

        if (isTomorrow(date))
            pattern = "'Amanhã'";
        else if (isToday(date))
            pattern = "'Hoje'";
        else if (isYesterday(date))
            pattern = "'Ontem'";
        else if (isThisMonth(date))
            pattern = "'dia' d";
        else if (isThisYear(date))
            pattern = "d 'de' MMMM";
        else
            pattern = "dd 'de' MMMM 'de' yyyy";

        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }

    public static String formatFileName(Date date) {
        if (date == null) return null;

        synchronized (dfFileName) {
            return dfFileName.format(date);
        }
    }

    public static String formatDate(Date date) {
        if (date == null) return null;

        synchronized (df) {
            return df.format(date);
        }
    }

    public static String formatDate(Date date, TimeZone timeZone) {
        return format(DATE_FORMAT_PATTERN, date, timeZone);
    }

    public static String formatTimeShort(Date date) {
        synchronized (dfTimeShort) {
            return dfTimeShort.format(date);
        }
    }

    public static String formatTimeShort(Date date, TimeZone timeZone) {
        return format(TIME_SHORT_FORMAT_PATTERN, date, timeZone);
    }

    public static String formatTime(Date date, TimeZone timeZone) {
        return format(TIME_FORMAT_PATTERN, date, timeZone);
    }

    public static String formatDateTimeShort(Date date) {
        synchronized (dfDtTmSh) {
            return dfDtTmSh.format(date);
        }
    }


    public static String formatDateTimeShort(Date date, TimeZone timeZone) {
        return format(DATETIME_SHORT_FORMAT_PATTERN, date, timeZone);
    }

    public static String formatDateTimeLong(Date date) {
        if (date == null) return null;

        synchronized (dfDtTmLong) {
            return dfDtTmLong.format(date);
        }
    }

    public static String formatDateTime(Date date) {
        if (date == null) return null;

        synchronized (dfDtTm) {
            return dfDtTm.format(date);
        }
    }

    public static String formatUsualDateTime(Date date) {
        if (date == null) return null;

        synchronized (dfDtTmShU) {
            return dfDtTmShU.format(date);
        }
    }


    public static String formatDateTime(Date date, TimeZone timeZone) {
        return format(DATETIME_FORMAT_PATTERN, date, timeZone);
    }

    public static String formatSQL(Date date) {
        synchronized (dfSQL) {
            return dfSQL.format(date);
        }
    }

    public static String formatSQL(Date date, String defaultVal) {
        if (date == null) return defaultVal;

        synchronized (dfSQL) {
            return dfSQL.format(date);
        }
    }

    public static String formatSortable(Date date) {
        synchronized (dfSortable) {
            return dfSortable.format(date);
        }
    }

    private static boolean isThisYear(Date date) {
        return isSameYear(new Date(), date);
    }

    private static boolean isThisMonth(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar test = Calendar.getInstance();
        test.setTime(date);

        return now.get(Calendar.YEAR) == test.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == test.get(Calendar.MONTH);
    }

    /**
     * add(DATE, -1) rolls month and year, so on 01/01 yesterday is 31/12 of the previous year.
     */
    private static boolean isYesterday(Date date) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Calendar test = Calendar.getInstance();
        test.setTime(date);

        return isSameDay(test, yesterday);
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }

    public static boolean isToday(Calendar date) {
        return isSameDay(date, Calendar.getInstance());
    }

    public static boolean isTomorrow(Date date) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Calendar test = Calendar.getInstance();
        test.setTime(date);

        return isSameDay(test, tomorrow);
    }

    public static boolean isSameYear(Date date, Date date2) {
        Calendar today = Calendar.getInstance();
        today.setTime(date);

        Calendar test = Calendar.getInstance();
        test.setTime(date2);

        return isSameYear(today, test);
    }

    /**
     * Era is compared too, so 1 AD and 1 BC are different years.
     */
    public static boolean isSameYear(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
    }

    /**
     * The last millisecond, 23:59:59.999, of the local day in the default zone.
     */
    public static Calendar endOfDayCalendar(Date date) {
        if (date == null) return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return calendar;
    }

    public static Date endOfDay() {
        return endOfDay(now());
    }

    public static Date endOfDay(Date date) {
        if (date == null) return null;
        return endOfDayCalendar(date).getTime();
    }

    public static Date endOfSupport() {
        return endOfSupportCalendar().getTime();
    }

    /**
     * 31/12/2099 23:59:59.999 in the default zone, built anew on each call.
     */
    private static Calendar endOfSupportCalendar() {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2099);
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DATE, 31);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar;
    }

    public static Date endOfWorld() {
        return endOfWorldCalendar().getTime();
    }

    /**
     * Runs once at class load to fill END_OF_WORLD, using the default zone of that moment.
     */
    private static Calendar endOfWorldCalendar() {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 9999);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    public static Date startOfDay() {
        return startOfDay(now());
    }

    public static Date startOfDay(Date date) {
        if (date == null) return null;
        return startOfDayCalendar(date).getTime();
    }

    private static Calendar startOfDayCalendar(Date date) {
        if (date == null) return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return clearTime(calendar);
    }

    /**
     * Midnight of the current day as seen in timeZone, not in the default zone.
     */
    public static Calendar startOfDay(TimeZone timeZone) {
        return startOfDay(nowCalendar(timeZone));
    }

    /**
     * Mutates and returns the same calendar.
     */
    public static Calendar startOfDay(Calendar calendar) {
        if (calendar == null) return null;
        return clearTime(calendar);
    }

    /**
     * True once dt is strictly in the past.
     */
    public static boolean expired(Date dt) {
        Calendar horario = Calendar.getInstance();
        horario.setTime(dt);
        Calendar horarioPadrao = Calendar.getInstance();
        return horario.before(horarioPadrao);
    }

    /**
     * tipoPeriodo is a Calendar field constant. expired(created, Calendar.DATE, 3) turns true
     * three days after created.
     */
    public static boolean expired(Date dt, int tipoPeriodo, int quantidadePeriodo) {
        Calendar agora = Calendar.getInstance();
        agora.setTime(dt);
        agora.add(tipoPeriodo, quantidadePeriodo);

        Calendar horarioPadrao = Calendar.getInstance();
        return agora.before(horarioPadrao);
    }

    /**
     * Indica se o horário atual é de madrugada (antes das 7h).
     */
    public static boolean isDawn() {
        // True for hours 0 to 6 of the default zone.
        int hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hora < 7;
    }

    /**
     * The clock time of dt is kept, so the deadline is that same time on the resulting workday.
     * With CHECK_TIME in options, that time also decides whether Ash Wednesday counts.
     */
    public static boolean expiredWorkingDays(Date dt, int workingDays, int options) {
        Calendar calendarExp = toCalendar(dt);
        calendarExp = addWorkingDays(calendarExp, workingDays, options);
        Calendar now = Calendar.getInstance();
        return calendarExp.before(now);
    }

    public static Calendar todayCalendar() {
        return clearTime(getInstance());
    }

    /**
     * The day is moved before the time is cleared.
     */
    public static Calendar yesterdayCalendar() {
        Calendar calendar = getInstance();
        calendar.add(DATE, -1);
        return clearTime(calendar);
    }

    public static Calendar tomorrowCalendar() {
        Calendar calendar = getInstance();
        calendar.add(DATE, 1);
        return clearTime(calendar);
    }

    public static Calendar todayCalendar(TimeZone timeZone) {
        return clearTime(getInstance(timeZone));
    }

    /**
     * Zera o horario do objeto Calendar.
     */
    public static Calendar clearTime(Calendar calendar) {
        // Mutates and returns the given calendar. HOUR_OF_DAY is used, so AM/PM does not matter.
        // On a day whose local midnight is skipped, the lenient calendar normalises the result
        // past the gap.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Obtem uma copia da data com o horário zerado
     *
     * @param date data com horário para zerar
     * @return Date com horário zerado
     */
    public static Date clearTime(Date date) {
        // Works on a new Calendar, so date itself is not changed.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        clearTime(c);
        return c.getTime();
    }

    /**
     * Check weather the dt1 placed befor dt2 (true), ignoring time part
     *
     */
    public static boolean isBeforeIgnoreTime(Date dt1, Date dt2) {
        // Both sides are rebuilt at midnight in the default zone, so 28/11 23:00 is not before
        // 28/11 01:00.
        Calendar cal1 = datePartCalendar(toCalendar(dt1));
        Calendar cal2 = datePartCalendar(toCalendar(dt2));
        return cal1.before(cal2);
    }

    public static boolean isAfterIgnoreTime(Date dt1, Date dt2) {
        Calendar cal1 = datePartCalendar(toCalendar(dt1));
        Calendar cal2 = datePartCalendar(toCalendar(dt2));
        return cal1.after(cal2);
    }

    /**
     * Indica se uma data esta entre outras 2 inclusive, ignorando a hora Util
     * para comparar dois intervalos de data
     */
    public static boolean isBetweenIgnoreTime(Date stDate, Date before, Date end) {
        // Inclusive at both ends after the time is dropped; before is the start of the range.
        Calendar stCal = datePartCalendar(toCalendar(stDate));
        Calendar beforeCal = datePartCalendar(toCalendar(before));
        Calendar endCal = datePartCalendar(toCalendar(end));
        return between(stCal.getTime(), beforeCal.getTime(), endCal.getTime());
    }

    /**
     * Milliseconds, positive when data1 is later.
     */
    public static long diff(Date data1, Date data2) {
        return data1.getTime() - data2.getTime();

    }

    /**
     * Division truncates toward zero, and the cast to int covers spans up to about 68 years. Each
     * method below truncates again: 119 s is 1 minute, and -90 s is -1 minute.
     */
    public static int diffInSeconds(Date data1, Date data2) {
        return (int) (diff(data1, data2) / 1000);

    }

    public static int diffInMinutes(Date data1, Date data2) {
        return diffInSeconds(data1, data2) / 60;

    }

    public static int diffInHours(Date data1, Date data2) {
        return diffInMinutes(data1, data2) / 60;

    }

    /**
     * Counts whole 24-hour blocks, not calendar dates: 28/11 23:00 to 29/11 01:00 gives 0.
     */
    public static int diffInDays(Date data1, Date data2) {
        return diffInHours(data1, data2) / 24;

    }

    public static Date diffInDate(Date data1, Date data2) {
        Calendar result = getInstance();
        result.set(0, 0, 0, 0, 0, 0);
        result.set(MILLISECOND, 0);
        // The millisecond difference is cast to int, which holds spans of up to about 24.8 days in
        // either direction.
        int millis = (int) (data1.getTime() - data2.getTime());
        result.add(MILLISECOND, millis);
        return result.getTime();
    }

    /**
     * The sign is reversed from diff: the result is positive when dt2 is later. Both sides are cut
     * to midnight first, so 28/11 23:00 to 01/12 01:00 gives 3.
     */
    public static int getDaysDiferenceIgnoreTime(Date dt1, Date dt2) {
        Calendar cal1 = datePartCalendar(toCalendar(dt1));
        Calendar cal2 = datePartCalendar(toCalendar(dt2));

        return (int) ((cal2.getTimeInMillis() - cal1.getTimeInMillis()) / (1000 * 60 * 60 * 24));
    }

    public static int countWorkdaysBetween(Date date1, Date date2) {
        return countWorkdaysBetween(toCalendar(date1), toCalendar(date2));
    }

    /**
     * The loops work on new midnight calendars, so the inputs are not changed. Going forward, the
     * start date is excluded and the end date included. Going backward, the start is included, the
     * end excluded, and the count is negative. Equal dates give 0. Friday 28/11/2014 to Monday
     * 01/12/2014 gives 1. Default holiday options apply.
     */
    public static int countWorkdaysBetween(Calendar calendar1, Calendar calendar2) {
        Calendar dtCalInicio = DateUtils.datePartCalendar(calendar1);
        Calendar dtCalFim = DateUtils.datePartCalendar(calendar2);
        int DiasUteis = 0;
        if (dtCalInicio.before(dtCalFim)) {
            while (dtCalInicio.before(dtCalFim)) {
                dtCalInicio.add(DATE, 1);
                // Contagem dos dias úteis, exclusive finais de semana e feriados
                if (!isHoliday(dtCalInicio) && !isWeekend(dtCalInicio)) {
                    DiasUteis++;
                }
            }
        } else {
            while (dtCalInicio.after(dtCalFim)) {
                // Contagem dos dias úteis, exclusive finais de semana e
                // feriados
                if (!isHoliday(dtCalInicio) && !isWeekend(dtCalInicio)){
                    DiasUteis--;
                }
                dtCalInicio.add(DATE, -1);
            }
        }
        return DiasUteis;
    }

    /**
     * Adiciona dias uteis a uma data. Considera Feriados e final de Semana.
     *
     * @param data data
     * @param qtdDias número de dias úteis a serem adicionados a data
     * @return Retorna a data somada com o número de dias informados
     */
    public static Date addWorkingDays(Date data, int qtdDias) {
        return addWorkingDays(toCalendar(data), qtdDias).getTime();
    }

    /**
     * Subtrai dias uteis de uma data. Considera Feriados e final de Semana.
     *
     * @param data data
     * @param qtdDias número de dias úteis a serem subtraidos da data
     * @return Retorna a data subtraida com o número de dias informados
     */
    public static Date subWorkingDays(Date data, int qtdDias) {
        return subWorkingDays(toCalendar(data), qtdDias).getTime();
    }

    /**
     * Adiciona dias uteis a uma data. Considera Feriados e final de Semana.
     *
     * @param data data
     * @param qtdDias número de dias úteis a serem adicionados a data
     * @param options Options to set how to work with holidays
     * @return Retorna a data somada com o número de dias informados
     */
    public static Date addWorkingDays(Date data, int qtdDias, int options) {
        return addWorkingDays(toCalendar(data), qtdDias, options).getTime();
    }

    /**
     * Subtrai dias uteis de uma data. Considera Feriados e final de Semana.
     *
     * @param data data
     * @param qtdDias número de dias úteis a serem subtraidos da data
     * @param options Options to set how to work with holidays
     * @return Retorna a data subtraida com o número de dias informados
     */
    public static Date subWorkingDays(Date data, int qtdDias, int options) {
        return subWorkingDays(toCalendar(data), qtdDias, options).getTime();
    }

    /**
     * Adiciona dias uteis a uma data. Considera Feriados e final de Semana.
     *
     * @param cldData data Calendar
     * @param qtdDias número de dias úteis a serem adicionados a data
     * @return Retorna a data somada com o número de dias informados
     */
    public static Calendar addWorkingDays(Calendar cldData, int qtdDias) {
        // Delegates with HolidayOptions.getDefault(), which among the carnival dates counts only
        // the carnival day itself.
        return addWorkingDays(cldData, qtdDias, HolidayOptions.getDefault());
    }

    /**
     * Subtrai dias uteis de uma data. Considera Feriados e final de Semana.
     *
     * @param cldData data Calendar
     * @param qtdDias número de dias úteis a serem subtraidos da data
     * @return Retorna a data subtraida com o número de dias informados
     */
    public static Calendar subWorkingDays(Calendar cldData, int qtdDias) {
        return subWorkingDays(cldData, qtdDias, HolidayOptions.getDefault());
    }

    /**
     * Adiciona dias uteis a uma data. Considera Feriados e final de Semana.
     *
     * @param cldData data Calendar
     * @param qtdDias número de dias úteis a serem adicionados a data
     * @param options configura quais dias serão considerados feriados
     * @return Retorna a data somada com o número de dias informados
     */
    public static Calendar addWorkingDays(Calendar cldData, int qtdDias, int options) {

        // Quando qtdDias é 0, significa que deve procurar o dia útil
        // mais proximo da data base.
        if (qtdDias == 0) {
            // With 0, a date that already is a workday stays as it is; otherwise the date only
            // moves forward.
            while (isHoliday(cldData, options) || isWeekend(cldData)) {
                cldData.add(DAY_OF_MONTH, 1);
            }
            return cldData;
        }

        // The calendar passed in is changed and returned. Each loop steps before it checks, so the
        // start day never counts: Friday plus 1 is Monday, and Saturday plus 1 is also Monday.
        // Clock time is kept. A negative qtdDias walks backwards in the second loop.
        while (qtdDias > 0) {
            cldData.add(DAY_OF_MONTH, 1);
            // Contagem dos dias úteis, exclusive finais de semana e feriados
            if (!isHoliday(cldData, options) && !isWeekend(cldData)) {
                qtdDias--;
            }
        }


        while (qtdDias < 0) {
            cldData.add(DAY_OF_MONTH, -1);
            // Contagem dos dias úteis, exclusive finais de semana e feriados
            if (!isHoliday(cldData, options) && !isWeekend(cldData)) {
                qtdDias++;
            }
        }

        return cldData;
    }

    /**
     * Subtrai dias uteis de uma data. Considera Feriados e final de Semana.
     *
     * @param cldData data Calendar
     * @param qtdDias número de dias úteis a serem subtraidos da data
     * @param options configura quais dias serão considerados feriados
     * @return Retorna a data subtraida com o número de dias informados
     */
    public static Calendar subWorkingDays(Calendar cldData, int qtdDias, int options) {

        // Quando qtdDias é 0, significa que deve procurar o dia útil
        // mais proximo da data base.
        if (qtdDias == 0) {
            // With 0 the date rolls backward, not forward, so a Saturday becomes the Friday before
            // it.
            while (isHoliday(cldData, options) || isWeekend(cldData)) {
                cldData.add(DAY_OF_MONTH, -1);
            }
            return cldData;
        }

        // This mirrors addWorkingDays: cldData changes in place, the start day never counts, and a
        // negative qtdDias moves forward.
        while (qtdDias > 0) {
            cldData.add(DAY_OF_MONTH, -1);
            // Contagem dos dias úteis, exclusive finais de semana e feriados
            if (!isHoliday(cldData, options) && !isWeekend(cldData)) {
                qtdDias--;
            }
        }


        while (qtdDias < 0) {
            cldData.add(DAY_OF_MONTH, 1);
            // Contagem dos dias úteis, exclusive finais de semana e feriados
            if (!isHoliday(cldData, options) && !isWeekend(cldData)) {
                qtdDias++;
            }
        }

        return cldData;
    }

    /**
     * The working-day branch always uses HolidayOptions.getDefault().
     */
    public static Date addDays(Date day, int days, boolean workingDays) {
        if (workingDays) {
            return addWorkingDays(day, days);
        } else {
            return addDays(day, days);
        }
    }

    public static Date today() {
        return todayCalendar().getTime();
    }

    public static Date yesterday() {
        return yesterdayCalendar().getTime();
    }

    public static Date tomorrow() {
        return tomorrowCalendar().getTime();
    }

    public static Date now() {
        return new Date();
    }

    /**
     * Obtem o horario atual
     */
    public static Calendar nowCalendar() {
        return getInstance();
    }

    /**
     * Obtem o horario atual no timeZone especificado
     */
    public static Calendar nowCalendar(TimeZone timeZone) {
        return getInstance(timeZone);
    }

    /**
     * Obtem o horário atual, arredondado para cima em grupos de 5 minutos.
     */
    public static Date nowStep5() {
        return nowStep5(0);
    }

    /**
     * Obtem o horário atual deslocado pelos minutos informados, arredondado
     * para cima em grupos de 5 minutos.
     */
    public static Date nowStep5(int deslocaMinutos) {
        // The time is rounded up to the minute, then shifted, then stepped to a multiple of five.
        // 14:02:30 becomes 14:03, then 14:05. With deslocaMinutos 10 it becomes 14:13, then 14:15.
        Calendar now = toCalendar(ceiling(new Date(), Calendar.MINUTE));

        now.add(Calendar.MINUTE, deslocaMinutos);
        while (now.get(Calendar.MINUTE) % 5 != 0) {
            now.add(MINUTE, 1);
        }
        return now.getTime();
    }

    /**
     * Obtem o horário atual, arredondado para cima em grupos do numero de
     * minutos desejado.
     */
    public static Date nowStep(int step) {
        // step must not be 0, or % throws ArithmeticException. The loop always ends because minute
        // 0 is a multiple of any step. When ceiling gives 14:57 and step is 7, the result is
        // 15:00.
        Calendar now = toCalendar(ceiling(new Date(), Calendar.MINUTE));
        while (now.get(Calendar.MINUTE) % step != 0) {
            now.add(MINUTE, 1);
        }
        return now.getTime();
    }

    public static Date datePart(Date date) {
        return datePart(toCalendar(date));
    }

    /**
     * Fields are read in cld's own zone and rebuilt as midnight in the default zone. A calendar in
     * another zone can therefore land on a different instant for the same date.
     */
    public static Date datePart(Calendar cld) {
        return get(cld.get(DAY_OF_MONTH), cld.get(MONTH), cld.get(YEAR), 0, 0, 0, 0);
    }

    public static Calendar datePartCalendar(Calendar cld) {
        return getCalendar(cld.get(DAY_OF_MONTH), cld.get(MONTH), cld.get(YEAR), 0, 0, 0, 0);
    }

    public static Calendar datePartCalendar(Date date) {
        return datePartCalendar(toCalendar(date));
    }

    public static Date timePart(Date date) {
        return timePart(toCalendar(date));
    }

    /**
     * Only the time fields carry meaning; the date part is whatever day 0, month 0, year 0 become.
     */
    public static Date timePart(Calendar cld) {
        return get(0, 0, 0, cld.get(HOUR_OF_DAY), cld.get(MINUTE), cld.get(SECOND), cld.get(MILLISECOND));
    }

    /**
     * Seconds since local midnight, taken from the fields: 16:10:00 gives 58200. Null gives 0, the
     * same as midnight.
     */
    public static int countSeconds(Calendar cal) {
        if (cal == null) {
            return 0;
        }
        return cal.get(HOUR_OF_DAY) * 3600 + cal.get(MINUTE) * 60 + cal.get(SECOND);
    }

    public static int countSeconds(Date date) {
        if (date == null) {
            return 0;
        }
        return countSeconds(toCalendar(date));
    }

    /**
     * 16:10 gives 970; null gives 0.
     */
    public static int countMinutes(Calendar cal) {
        if (cal == null) {
            return 0;
        }
        return cal.get(HOUR_OF_DAY) * 60 + cal.get(MINUTE);
    }

    public static int countMinutes(Date date) {
        if (date == null) {
            return 0;
        }
        return countMinutes(toCalendar(date));
    }

    /**
     * Nulls sort after any date; two nulls count as equal.
     */
    public static int compare(Date date1, Date date2) {
        if (date1 == null && date2 == null) {
            return 0;
        } else if (date1 == null) {
            return 1;
        } else if (date2 == null) {
            return -1;
        } else {
            return date1.compareTo(date2);
        }
    }

    /**
     * Converte o parâmetro o horário em uma data que poderá ser gravada no
     * banco. Ex: 180 minutos viram um objeto data de 01/01/1970 03:00:00
     */
    public static Date getTime(int minutos) {
        // Non-lenient, so minutos must lie in 0..1439: 1440 asks for hour 24, and getTime throws
        // IllegalArgumentException. 135 gives 02:15. The date part is the epoch as seen in the
        // default zone.
        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setLenient(false);
        timeCalendar.setTimeInMillis(0);
        timeCalendar.set(HOUR_OF_DAY, minutos / 60);
        timeCalendar.set(MINUTE, minutos % 60);

        return timeCalendar.getTime();
    }

    /**
     * Seta o horario de uma data.
     */
    @SuppressWarnings("MagicConstant")
    public static Date setTime(Date date, int hour, int minute, int second, int millisecond) {
        // Se a meia-noite cai no inicio do horario de verao, usa 1h
        if (hour == 0) {
            // The calendar below is non-lenient, and a non-lenient calendar throws
            // IllegalArgumentException for a wall-clock time that does not exist. Where daylight
            // saving starts at midnight, 00:00 of that day is such a time, so it becomes 01:00.
            // The test compares date with addDays(date, -1) in the default zone. Other hours are
            // passed through unchanged and must exist.
            TimeZone tz = TimeZone.getDefault();
            if (tz.inDaylightTime(date) && !tz.inDaylightTime(addDays(date, -1))){
                hour = 1;
            }
        }
        Calendar calendar = Calendar.getInstance();
        // Non-lenient mode also rejects out-of-range values such as hour 24 or minute 60, throwing
        // IllegalArgumentException when getTime runs.
        calendar.setLenient(false);
        calendar.setTime(date);
        calendar.set(HOUR_OF_DAY, hour);
        calendar.set(MINUTE, minute);
        calendar.set(SECOND, second);
        calendar.set(MILLISECOND, millisecond);

        return calendar.getTime();
    }

    /**
     * Changes and returns calendar itself. The daylight check uses the calendar's own zone. If the
     * calendar is lenient, a skipped hour is normalised instead of throwing.
     */
    public static Calendar setTimeCalendar(Calendar calendar, int hour, int minute, int second, int millisecond) {
        // Se a meia-noite cai no inicio do horario de verao, usa 1h
        if (hour == 0) {
            TimeZone tz = calendar.getTimeZone();
            if (tz.inDaylightTime(calendar.getTime()) && !tz.inDaylightTime(addDays(calendar.getTime(), -1))){
                hour = 1;
            }
        }
        calendar.set(HOUR_OF_DAY, hour);
        calendar.set(MINUTE, minute);
        calendar.set(SECOND, second);
        calendar.set(MILLISECOND, millisecond);

        return calendar;
    }

    public static Date setTime(Calendar calendar, int hour, int minute, int second, int millisecond) {
        return setTimeCalendar(calendar, hour, minute, second, millisecond).getTime();
    }

    /**
     * Copia o horário de origem para o destino.
     *
     * @param date data de destino.
     * @param timeOrigin data que possui o horário para copiar.
     * @return a data de destino com a hora;
     */
    public static Date setTime(Date date, Date timeOrigin) {
        // Time fields are read in the default zone.
        Calendar time = Calendar.getInstance();
        time.setTime(timeOrigin);

        return setTime(date, time.get(HOUR_OF_DAY), time.get(MINUTE), time.get(SECOND), time.get(MILLISECOND));
    }

    /**
     * Mutates calendar; the time fields of timeOrigin are read in the default zone.
     */
    public static Calendar setTime(Calendar calendar, Date timeOrigin) {
        Calendar time = Calendar.getInstance();
        time.setTime(timeOrigin);

        return setTimeCalendar(calendar, time.get(HOUR_OF_DAY), time.get(MINUTE), time.get(SECOND), time.get(MILLISECOND));
    }

    /**
     * Indica se o dia eh feriado no brasil
     */
    public static boolean isHoliday(Date date) {
        // Uses the default HolidayOptions; the time of day is ignored because CHECK_TIME is not
        // part of the default.
        Calendar calendar = getInstance();
        calendar.setTime(date);
        return isHoliday(calendar);
    }

    /**
     * Indica se o dia eh sabado ou domingo
     */
    public static boolean isWeekend(Date date) {
        Calendar calendar = getInstance();
        calendar.setTime(date);
        return isWeekend(calendar);
    }

    /**
     * Obtem a menor (ou seja, mais proxima do comeco) data, entre as duas datas
     * passadas por parametro
     */
    public static Date min(Date dt1, Date dt2) {
        // Null-tolerant. It returns one of the arguments, not a copy, and returns dt2 on a tie.
        if (dt1 == null) {
            return dt2;
        }
        if (dt2 == null) {
            return dt1;
        }
        return dt1.getTime() < dt2.getTime() ? dt1 : dt2;
    }

    /**
     * Obtem a maior (ou seja, mais proxima do fim) data, entre as duas datas
     * passadas por parametro
     */
    public static Date max(Date dt1, Date dt2) {
        // Returns dt2 on a tie.
        if (dt1 == null) {
            return dt2;
        }
        if (dt2 == null) {
            return dt1;
        }
        return dt1.getTime() > dt2.getTime() ? dt1 : dt2;
    }

    public static Calendar max(Calendar cal1, Calendar cal2) {
        if (cal1 == null) {
            return cal2;
        }
        if (cal2 == null) {
            return cal1;
        }
        return cal1.getTimeInMillis() > cal2.getTimeInMillis() ? cal1 : cal2;
    }

    /**
     * Obtem a data de inicio do ano corrente
     */
    public static Date getStartOfYear() {
        return getStartOfYear(new Date());
    }

    /**
     * Obtem a data de inicio do ano
     */
    public static Date getStartOfYear(Date date) {
        // January 1st 00:00:00.000 of the date's year, in the default zone.
        if (date == null) return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * Obtem a data fim do ano corrente
     */
    public static Date getEndOfYear() {
        return getEndOfYear(new Date());
    }

    /**
     * Obtem a data fim do ano
     */
    public static Date getEndOfYear(Date date) {
        if (date == null) return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DATE, 31);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return calendar.getTime();
    }

    /**
     * Obtem o primeiro dia do mes corrente
     */
    public static Date getFirstDayOfMonth() {

        Calendar calendar = getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        return clearTime(calendar).getTime();
    }

    /**
     * Obtem o ultimo dia do mes corrente
     */
    public static Date getLastDayOfMonth() {

        // getActualMaximum is read before the day is set, giving 28, 29, 30 or 31 for the current
        // month.
        Calendar calendar = getInstance();
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, lastDay);

        return clearTime(calendar).getTime();
    }

    public static Date getLastDayOfMonth(Date date) {

        Calendar calendar = getInstance();
        calendar.setTime(date);
        int lastDay = calendar.getActualMaximum(DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, lastDay);

        return clearTime(calendar).getTime();
    }

    public static Date getFirstDayOfMonth(Date date) {

        Calendar calendar = getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        return clearTime(calendar).getTime();
    }

    /**
     * Obtain the calendar of the first day of the given one
     */
    public static Calendar getFirstDayOfMonth(Calendar date) {
        // Works on a clone, so the argument keeps its value; the clone keeps the argument's zone.
        Calendar result = (Calendar) date.clone();
        result.set(Calendar.DAY_OF_MONTH, 1);
        return clearTime(result);
    }

    /**
     * Obtain Calendar.[FIELD_YEAR, FIELD_MONTH, FIELD_DAY, ...] of a date
     */
    public static int get(Date date, int field) {
        // field is a Calendar constant; MONTH comes back zero-based.
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        return time.get(field);
    }

    /**
     * Null gives false rather than throwing.
     */
    public static boolean isCurrentMonth(Date date) {
        if (date == null) {
            return false;
        }
        return isSameMonth(date, new Date());
    }

    public static boolean isSameMonth(Date date, Date date2) {
        Calendar today = getInstance();
        today.setTime(date);

        Calendar test = getInstance();
        test.setTime(date2);

        return isSameMonth(today, test);
    }

    public static boolean isSameMonth(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH));
    }

    public static boolean equals(Date date, Date date2) {
        return compare(date, date2) == 0;
    }

    /**
     * Tests now >= date2.
     */
    public static boolean greaterEquals(Date date2) {
        return greaterEquals(now(), date2);
    }

    public static boolean greaterEquals(Calendar date2) {
        return greaterEquals(DateUtils.nowCalendar(), date2);
    }

    /**
     * Any null makes these comparisons false, so greaterEquals and lessThan are not complements:
     * both are false when one side is null.
     */
    public static boolean greaterEquals(Date date1, Date date2) {
        return date1 != null && date2 != null && (date1.getTime() == date2.getTime() || date1.after(date2));
    }

    public static boolean greaterEquals(Calendar date1, Calendar date2) {
        return date1 != null && date2 != null && (date1.getTimeInMillis() == date2.getTimeInMillis() || date1.after(date2));
    }

    public static boolean greaterThan(Date date1, Date date2) {
        return date1 != null && date2 != null && date1.after(date2);
    }

    public static boolean lessEquals(Date date1, Date date2) {
        return date1 != null && date2 != null && (date1.getTime() == date2.getTime() || date1.before(date2));
    }

    public static boolean lessEquals(Calendar date1, Calendar date2) {
        return date1 != null && date2 != null && (date1.getTimeInMillis() == date2.getTimeInMillis() || date1.before(date2));
    }

    public static boolean lessThan(Date date1, Date date2) {
        return date1 != null && date2 != null && date1.before(date2);
    }

    public static boolean lessThan(Calendar date1, Calendar date2) {
        return date1 != null && date2 != null && date1.before(date2);
    }

    /**
     * Tests now < date2.
     */
    public static boolean lessThan(Calendar date2) {
        return lessThan(DateUtils.nowCalendar(), date2);
    }

    /**
     * Two nulls count as the same day; a single null does not.
     */
    public static boolean isSameDayNullable(Date date1, Date date2) {
        if (date1 == null && date2 == null) {
            return true;
        } else if (date1 != null && date2 != null) {
            return isSameDay(date1, date2);
        }
        return false;
    }

    /**
     * Recebe a diferenca de minutos de um timeZoneOffSet e converte
     * em um timezone id
     */
    public static String getTimeZoneByOffSet(String timeZoneOffSet) {

        // Null or non-numeric text makes Integer.parseInt throw NumberFormatException, so the
        // default zone's ID is returned instead.
        try {
            return getTimeZoneByOffSet(Integer.parseInt(timeZoneOffSet));
        } catch (NumberFormatException e) {
            return TimeZone.getDefault().getID();
        }
    }
    
    /**
     * Recebe a diferenca de minutos de um timeZoneOffSet e converte
     * em um timezone id
     */
    public static String getTimeZoneByOffSet(int timeZoneOffSet) {

        // timeZoneOffSet is in minutes, with the same sign as getTimeZoneOffSet, so -180 is three
        // hours west of GMT. Division truncates toward zero and both parts are made positive: -90
        // gives hora 1 and minutos 30.
        int hora, minutos;

        hora = Math.abs(timeZoneOffSet / 60);
        minutos = Math.abs(timeZoneOffSet % 60);

        // Daylight state is read at call time, so the same offset can map to different IDs over
        // the year. The checks below run in order and the first match wins.
        boolean inDaylightTime = TimeZone.getTimeZone("Europe/Lisbon").inDaylightTime(new Date());
        boolean saoPauloDaylightTime = TimeZone.getTimeZone("America/Sao_Paulo").inDaylightTime(new Date());

        if (saoPauloDaylightTime && timeZoneOffSet < 0 && hora == 2 && minutos == 0) {
            return "America/Sao_Paulo";
        } else if (!saoPauloDaylightTime && timeZoneOffSet < 0 && hora == 3 && minutos == 0) {
            return "America/Sao_Paulo";
        } else if (timeZoneOffSet < 0 && hora == 4 && minutos == 0) {
            return "America/Manaus";
        } else if (inDaylightTime && timeZoneOffSet > 0 && hora == 1 && minutos == 0) {
            return "Europe/Lisbon";
        } else if (!inDaylightTime && hora == 0 && minutos == 0) {
            return "Europe/Lisbon";
        }

        // An offset that matches no rule becomes a fixed GMT ID. The sign is '+' only for positive
        // values: 330 gives "GMT+05:30" and -90 gives "GMT-01:30".
        return "GMT" + (timeZoneOffSet > 0 ? "+" : "-")
                + StringUtils.leftPad("" + hora, 2, '0') + ":"
                + StringUtils.leftPad("" + minutos, 2, '0');
    }

    /**
     * The offset in minutes at the current instant, daylight saving included. A zone at -3h gives
     * -180.
     */
    public static int getTimeZoneOffSet(TimeZone timeZone) {
        Date date = new Date();
        return timeZone.getOffset(date.getTime()) / (60 * 1000);
    }

    /**
     * Gives the milliseconds to add when moving from cal's zone to novo at cal's instant. Cal at
     * -3h and novo at -1h gives +7200000.
     */
    private static int getTimeZoneDiference(TimeZone novo, Calendar cal) {
        return novo.getOffset(cal.getTimeInMillis()) - cal.getTimeZone().getOffset(cal.getTimeInMillis());
    }

    /**
     * The same difference as the method above, with the opposite sign.
     */
    private static int getTimeZoneDiference(Calendar cal, TimeZone novo) {
        return cal.getTimeZone().getOffset(cal.getTimeInMillis()) - novo.getOffset(cal.getTimeInMillis());
    }

    /**
     * Obtem uma data a partir do eq(calendar, novo timezone)
     */
    public static Date get(Date date, TimeZone novo) {

        // The calendar is built in the default zone, so the shift runs from the default zone to
        // novo.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return get(cal, novo);
    }

    /**
     * <p>
     * Obtem uma data (corrigida) a partir de um Calendar que possui um timezone
     * default e aplicado um novo TimeZone <hr> Exemplo: <p>
     * cal.timezone -&gt; -3h new.timezone -&gt; -1h </p> cal.date = 01/10/2000
     * 13:00
     * <p>
     * get(cal, newTimezone) -&gt; 01/10/2000 11:00
     * </p>
     */
    public static Date get(Calendar calendar, TimeZone novo) {
        return fixTimeZone(calendar, novo);
    }

    /**
     * <p>
     * Obtem a data cal eq com o timeZone passado por parametro
     * <p>
     * <hr> Exemplo: <p>
     * cal.timezone -&gt; -3h </p>
     * 01/10/2000 13:00
     * <p>
     * getCalendar(cal, newTimezone) -&gt; 01/10/2000 11:00
     */
    public static Calendar getCalendar(Date date, TimeZone timeZone) {
        // Same instant as date, with fields read in timeZone. A null date is not guarded here,
        // unlike in toCalendar.
        Calendar result = Calendar.getInstance();
        result.setTimeZone(timeZone);
        result.setTime(date);
        return result;
    }

    /**
     * Setting the zone after the time keeps the instant; only the field view changes.
     */
    public static Calendar toCalendar(Date date, TimeZone timeZone) {
        if (date == null) {
            return null;
        }
        Calendar result = Calendar.getInstance();
        result.setTime(date);
        result.setTimeZone(timeZone);
        return result;
    }

    /**
     * <p>
     * Obtem um calendar a partir de um Calendar que possui um timezone default
     * e aplicado um novo TimeZone <hr> Exemplo: <p>
     * cal.timezone -&gt; -3h new.timezone -&gt; -1h </p> cal.date = 01/10/2000
     * 13:00
     * <p>
     * fixTimeZone(cal, newTimezone) -&gt; 01/10/2000 11:00
     * </p>
     */
    public static Date fixTimeZone(Calendar cal, TimeZone novo) {
        // This mutates cal, moving its instant by novo's offset minus cal's own offset. With cal
        // at -3h and novo at -1h, the instant moves two hours later. Equal zones leave cal
        // unchanged.
        if (!cal.getTimeZone().equals(novo)) {
            int offset = getTimeZoneDiference(novo, cal);

            if (offset != 0)
                cal.add(MILLISECOND, offset);
        }

        return cal.getTime();
    }

    /**
     * <p>
     * Obtem um calendar a partir de uma data que não leva em consideração o
     * timezone e aplicado um timezone
     * <p>
     * <hr> Exemplo: <p>
     * cal.timezone -&gt; +1h </p>
     * 01/10/2000 13:00
     * <p>
     * fixTimeZone(cal, timeZone) -&gt; 01/10/2000 12:00 </p>
     */
    public static Calendar fixTimeZone(Date date, TimeZone novo) {
        // The offset between the default zone and novo is taken at the current moment, before date
        // is applied. For a date on the other side of a daylight change, today's offsets are
        // therefore used. With the default zone at -3h and novo at +1h, the instant moves four
        // hours earlier. The returned calendar is in novo.
        Calendar cal = Calendar.getInstance();

        int offset = 0;
        if (!cal.getTimeZone().equals(novo))
            offset = getTimeZoneDiference(cal, novo);

        cal.setTimeZone(novo);
        cal.setTime(date);

        if (offset != 0)
            cal.add(MILLISECOND, offset);

        return cal;
    }

    /**
     * Verifica se uma DATA é feriado <hr> Obs: Feriados são baseados no time
     * zone padrão
     */
    public static boolean isHoliday(Calendar calendar) {
        return isHoliday(calendar, HolidayOptions.getDefault());
    }

    /**
     * Verifica se uma DATA é feriado <hr> Obs: Feriados são baseados no time
     * zone padrão
     * <br> Opções:
     * <ul>
     * <li>INCLUDE_MONDAY_CARNIVAL: Considera a segunda de carnaval, independente do horário</li>
     * <li>INCLUDE_CARNIVAL: Considera o carnaval, independente do horário</li>
     * <li>INCLUDE_ASH_WEDNESDAY: Adiciona o meio período de carnaval como feriado até 12:00</li>
     * <li>INCLUDE_CHRISTMAS_EVE: Considera 24/12 como feriado</li>
     * <li>INCLUDE_NEW_YEARS_EVE: Considera 31/12 como feriado</li>
     * <li>CHECK_TIME: considera o horário na consulta</li>
     * </ul>
     *
     * @param cal Data
     * @param options Opções
     */
    public static boolean isHoliday(Calendar cal, int options) {
        // Fields are read in cal's own zone, but only day and month are compared, so cal's year
        // matters only for the Easter-based dates. Each call builds three Easter calendars, so
        // loops over many days repeat that work.
        boolean equals = false;
        int hour = cal.get(HOUR_OF_DAY);
        int day = cal.get(DAY_OF_MONTH);
        int month = cal.get(MONTH);

        // There is no early exit; the |= keeps any match.
        for (int[] dia : feriadosFixos) {
            equals |= day == dia[0] && month == dia[1];
        }
        if (equals) {
            return true;
        }

        //Add's statical holidays
        if (HolidayOptions.INCLUDE_CHRISTMAS_EVE.match(options) && day == 24 && month == 11) {
            return true;
        } else if (HolidayOptions.INCLUDE_NEW_YEARS_EVE.match(options) && day == 31 && month == 11) {
            return true;
        }

        // isHoliday derives carnival Monday and Ash Wednesday from this date as one day before and
        // one day after it.
        Calendar carnival = getCarnivalDate(cal.get(YEAR));
        // Two days before Easter, so always a Friday.
        Calendar pascoaDate = getPassionOfChristDate(cal.get(YEAR));
        // Sixty days after Easter, so always a Thursday.
        Calendar easterMonday = getCorpusChristiDate(cal.get(YEAR));

        Calendar[] variableHolidays;
        variableHolidays = new Calendar[]{pascoaDate, easterMonday};
        for (Calendar variableHoliday : variableHolidays) {
            if (variableHoliday != null && day == variableHoliday.get(DAY_OF_MONTH) && month == variableHoliday.get(MONTH)) {
                return true;
            }
        }

        if (HolidayOptions.INCLUDE_CARNIVAL.match(options) && day == carnival.get(DAY_OF_MONTH) && month == carnival.get(MONTH)) {
            return true;
        }

        Calendar monday = addDays(carnival, -1);
        if(HolidayOptions.INCLUDE_MONDAY_CARNIVAL.match(options) && day == monday.get(DAY_OF_MONTH)&& month == monday.get(MONTH)) {
            return true;
        }
      
        Calendar wednesday = addDays(carnival, 1);
        if(HolidayOptions.INCLUDE_ASH_WEDNESDAY.match(options) && day == wednesday.get(DAY_OF_MONTH) && month == wednesday.get(MONTH)) {
            // CHECK_TIME has an effect only here. With it, Ash Wednesday counts as a holiday
            // before 12:00 and not after; without it, it counts all day.
            return (!HolidayOptions.CHECK_TIME.match(options) || hour < 12);
        }

        return false;

    }

    /**
     * Indica se o dia eh sabado ou domingo
     */
    public static boolean isWeekend(Calendar calendar) {
        // Read in the calendar's own zone.
        return calendar.get(DAY_OF_WEEK) == SATURDAY || calendar.get(DAY_OF_WEEK) == SUNDAY;
    }

    /**
     * Obtem o ultimo dia util do mes da data informada
     */
    public static Calendar getLastWorkdayOfMonth(Date date) {
        // Walks back from the last day of the month using the default holiday options.
        Calendar calendar = datePartCalendar(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        while (!isWorkday(calendar)) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        return calendar;
    }

    /**
     * Obtem o proximo dia util a partir de agora
     */
    public static Calendar getNextWorkday() {
        // The current time of day is kept on the next workday.
        return addWorkingDays(nowCalendar(), 1);
    }

    /**
     * Obtem a proxima data (inclusive a informada) que cai no dia da semana desejado
     */
    public static Date getNextDayOfWeek(Date date, int dayOfWeek) {
        // The given date itself counts. dayOfWeek must be a Calendar constant from SUNDAY to
        // SATURDAY, or the loop never ends. addDays clones at each step.
        Calendar calendar = toCalendar(date);
        while (calendar.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
            calendar = addDays(calendar, 1);
        }
        return calendar.getTime();
    }

    public static Date getNextWorkday(Date date) {
        return addWorkingDays(date, 1);
    }

    /**
     * Verifica se uma DATA é um dia de trabalho (finais de semana feriados sao
     * dias informados) <hr> Obs: Feriados são baseados no time zone padrão
     */
    public static boolean isWorkday(Calendar calendar) {
        // Uses the default HolidayOptions.
        return !isHoliday(calendar) && !isWeekend(calendar);
    }

    /**
     * Verifica se uma DATA é um dia de trabalho (finais de semana feriados sao
     * dias informados) <hr> Obs: Feriados são baseados no time zone padrão
     */
    public static boolean isWorkday(Date date) {
        return !isHoliday(date) && !isWeekend(date);
    }

    /**
     * Verifica se é um dia util hoje + TimeZone
     */
    public static boolean isWorkday() {
        return isWorkday(getInstance());
    }

    /**
     * Verifica se é um dia util hoje + TimeZone
     */
    public static boolean isWorkday(int options) {
        return isWorkday(getInstance(), options);
    }

    /**
     * Verifica se uma DATA é um dia de trabalho (finais de semana feriados sao
     * dias informados) <hr> Obs: Feriados são baseados no time zone padrão
     *
     * @param options Options to set how to work with holidays
     */
    public static boolean isWorkday(Date date, int options) {
        return isWorkday(toCalendar(date), options);
    }

    /**
     * Verifica se um Calendar é um dia de trabalho (finais de semana feriados
     * sao dias informados) <hr> Obs: Feriados são baseados no time zone padrão
     *
     * @param options Options to set how to work with holidays
     */
    public static boolean isWorkday(Calendar date, int options) {
        return !isWeekend(date) && !isHoliday(date, options);
    }

    /**
     * Obtem a data da pascoa
     */
    public static Calendar getEasterDate(int year) {
        // Z is the year's position 1..19 in a 19-year cycle, and each case picks a fixed date in
        // March or April. The loop steps forward before testing, so the result is the first Sunday
        // strictly after that date. A Sunday always appears within seven of the thirteen steps, so
        // null is never returned. Example: 2024 gives Z 11 and 25/03/2024, a Monday, so Easter
        // falls on 31/03/2024. The calendar is new on each call and sits at midnight in the
        // default zone, so the callers below may shift it in place.
        int Z = year % 19 + 1;
        Calendar pascoa1 = getInstance();
        switch (Z) {
            case 1:
                pascoa1 = getCalendar(14, APRIL, year);
                break;
            case 2:
                pascoa1 = getCalendar(3, APRIL, year);
                break;
            case 3:
                pascoa1 = getCalendar(23, MARCH, year);
                break;
            case 4:
                pascoa1 = getCalendar(11, APRIL, year);
                break;
            case 5:
                pascoa1 = getCalendar(31, MARCH, year);
                break;
            case 6:
                pascoa1 = getCalendar(18, APRIL, year);
                break;
            case 7:
                pascoa1 = getCalendar(8, APRIL, year);
                break;
            case 8:
                pascoa1 = getCalendar(28, MARCH, year);
                break;
            case 9:
                pascoa1 = getCalendar(16, APRIL, year);
                break;
            case 10:
                pascoa1 = getCalendar(5, APRIL, year);
                break;
            case 11:
                pascoa1 = getCalendar(25, MARCH, year);
                break;
            case 12:
                pascoa1 = getCalendar(13, APRIL, year);
                break;
            case 13:
                pascoa1 = getCalendar(2, APRIL, year);
                break;
            case 14:
                pascoa1 = getCalendar(22, MARCH, year);
                break;
            case 15:
                pascoa1 = getCalendar(10, APRIL, year);
                break;
            case 16:
                pascoa1 = getCalendar(30, MARCH, year);
                break;
            case 17:
                pascoa1 = getCalendar(17, APRIL, year);
                break;
            case 18:
                pascoa1 = getCalendar(7, APRIL, year);
                break;
            case 19:
                pascoa1 = getCalendar(27, MARCH, year);
                break;
        }

        for (int i = 1; i <= 13; i++) {
            pascoa1.add(DAY_OF_MONTH, 1);
            if (pascoa1.get(DAY_OF_WEEK) == SUNDAY) {
                return pascoa1;
            }
        }
        return null;
    }

    /**
     * Obtem a data do domingo de carnaval
     */
    public static Calendar getCarnivalDate(int year) {
        // This is forty-seven days before Easter. Because Easter is a Sunday, the result is always
        // a Tuesday: Easter 31/03/2024 gives 13/02/2024.
        Calendar pascoa = getEasterDate(year);
        if (pascoa != null) {
            pascoa.add(DAY_OF_MONTH, -47);
        }
        return pascoa;
    }

    /**
     * Obtem a data de corpus christi (60 dias após a pascoa)
     */
    public static Calendar getCorpusChristiDate(int year) {
        Calendar easter = getEasterDate(year);
        if (easter != null) {
            easter.add(DAY_OF_MONTH, 60);
        }
        return easter;
    }

    /**
     * Obtem a data da Paixão de Cristo
     */
    public static Calendar getPassionOfChristDate(int year) {
        Calendar easter = getEasterDate(year);
        if (easter != null) {
            easter.add(DAY_OF_MONTH, -2);
        }
        return easter;
    }

    /**
     * Formata uma data
     *
     * @param pattern format pattern (see {@link java.text.SimpleDateFormat}
     * @param date
     * @param timeZone timeZone A timezone
     * @param locale A Locale
     * @return
     */
    public static String format(String pattern, Date date, TimeZone timeZone, Locale locale) {
        // Builds a new formatter per call, so no lock is needed. A null date gives null.
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        sdf.setTimeZone(timeZone);
        return sdf.format(date);
    }

    /**
     * Formata uma data
     *
     * @param pattern format pattern (see {@link java.text.SimpleDateFormat}
     * @param date
     * @param timeZone timeZone A timezone
     * @return
     */
    public static String format(String pattern, Date date, TimeZone timeZone) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(timeZone);
        return sdf.format(date);
    }

    /**
     * A blank pattern throws before data is checked, so format("", null) throws.
     */
    public static String format(String pattern, Date data) {
        if (StringUtils.isBlank(pattern)) {
            throw new RuntimeException("Formato não informado");
        }

        return (data == null) ? null : new SimpleDateFormat(pattern).format(data);
    }

    public static Date getDataBase(Date data, int diaBase) {
        return getDataBase(toCalendar(data), diaBase);
    }


    /**
     * Obtem a data base
     */
    private static Date getDataBase(Calendar calendar, int diaBase) {
        // Returns the latest date on day diaBase that is not after the given day. With diaBase 15,
        // 10/03 gives 15/02 and 20/03 gives 15/03. A month without that day gives its last day,
        // so with diaBase 31, 10/04 gives 31/03 and 10/03 gives 28/02. The time is dropped.
        int hoje = calendar.get(DAY_OF_MONTH);
        if (hoje < diaBase) {
            calendar.add(MONTH, -1);
        }
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(diaBase, calendar.getActualMaximum(DAY_OF_MONTH)));
        return DateUtils.datePartCalendar(calendar).getTime();
    }

    public static boolean isDateOnly(Date date) {
        return isDateOnly(toCalendar(date));
    }

    public static boolean isDateOnly(Calendar calendar) {
        return calendar.get(HOUR_OF_DAY) == 0 && calendar.get(MINUTE) == 0 && calendar.get(SECOND) == 0 && calendar.get(MILLISECOND) == 0;
    }

    /**
     * Midnight is judged in timeZone, not in the default zone.
     */
    public static boolean isMidnight(Date date, TimeZone timeZone) {
        Calendar cal = toCalendar(date, timeZone);
        return cal.get(HOUR_OF_DAY) == 0 && cal.get(MINUTE) == 0 && cal.get(SECOND) == 0 && cal.get(MILLISECOND) == 0;
    }

    /*
     * Cria uma instância do objeto java.sql.Time com o horário zerado
     */
    public static Time getEmptyTime(TimeZone timeZone) {
        Calendar cal = Calendar.getInstance();
        cal.set(1970, 0, 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.setTimeZone(timeZone);

        return new Time(cal.getTime().getTime());
    }

    /**
     * Format the date to RFC1123 format (http headers)
     *
     */
    public static String formatRFC1123(Date date) {

        // The instant 28/11/2014 16:10:00 GMT prints as "Fri, 28 Nov 2014 16:10:00 GMT". There is
        // no null guard.
        synchronized (dfRFC1123) {
            return dfRFC1123.format(date);
        }
    }

    /**
     * Format the date to a RFC1123 String to HH:mm
     *
     */
    public static String formatRFC11232(String date) {
        // Reads Date.toString-style text such as "Fri Nov 28 16:10:00 GMT 2014" and returns HH:mm
        // in the default zone. Unparseable text comes back unchanged. dfRFC11232 is locked first
        // and dfTimeShort inside it; keep that order wherever both are taken.
        if (date == null) {
            return null;
        }

        String ret = date;
        try {
            synchronized (dfRFC11232) {
                ret = formatTimeShort(dfRFC11232.parse(date));
            }
        } catch (ParseException ex) {
            ;
        }

        return ret;
    }

    /**
     * Check if the time is zeroed (00:00:00.000)
     */
    public static boolean isTimeEmpty(Calendar cal) {
        return cal.get(HOUR_OF_DAY) == 0 && cal.get(MINUTE) == 0 && cal.get(SECOND) == 0 && cal.get(MILLISECOND) == 0;
    }

    public static boolean isTimeEmpty(Date date) {
        return isTimeEmpty(toCalendar(date));
    }

    /**
     * Mutates date; the fields of time are read in time's own zone.
     */
    public static Calendar setTime(Calendar date, Calendar time) {
        date.set(HOUR_OF_DAY, time.get(HOUR_OF_DAY));
        date.set(MINUTE, time.get(MINUTE));
        date.set(SECOND, time.get(SECOND));
        date.set(MILLISECOND, time.get(MILLISECOND));

        return date;
    }

    /**
     * The fields come from time in its own zone and are written as wall-clock time in timeZone, so
     * 14:00 in time stays 14:00 in timeZone.
     */
    public static Date setTime(Date date, Calendar time, TimeZone timeZone) {
        Calendar result = Calendar.getInstance(timeZone);
        result.setTime(date);
        result.set(HOUR_OF_DAY, time.get(HOUR_OF_DAY));
        result.set(MINUTE, time.get(MINUTE));
        result.set(SECOND, time.get(SECOND));
        result.set(MILLISECOND, time.get(MILLISECOND));
        return result.getTime();
    }

    /**
     * time is read in the default zone before being applied in timeZone.
     */
    public static Date setTime(Date date, Date time, TimeZone timeZone) {
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(time);
        return setTime(date, calTime, timeZone);
    }

    /**
     * Lenient, and milliseconds are always set to 0.
     */
    public static Date setTime(Date date, int hours, int minutes, int seconds, TimeZone timezone) {
        Calendar newTime = Calendar.getInstance(timezone);
        newTime.setTime(date);
        newTime.set(HOUR_OF_DAY, hours);
        newTime.set(MINUTE, minutes);
        newTime.set(SECOND, seconds);
        newTime.set(MILLISECOND, 0);
        return newTime.getTime();
    }

    /**
     * Check if the date now is between start and end dates
     */
    public static boolean between(Date start, Date end) {
        return between(now(), start, end);
    }

    /**
     * Check if the reference date is between referenceStart and referenceEnd
     */
    public static boolean between(Date reference, Date referenceStart, Date referenceEnd) {
        // Inclusive at both ends, with no null checks.
        return referenceStart.getTime() <= reference.getTime() && referenceEnd.getTime() >= reference.getTime();
    }

    /**
     * Strict at both ends.
     */
    public static boolean betweenExclusive(Date reference, Date referenceStart, Date referenceEnd) {
        return referenceStart.getTime() < reference.getTime() && referenceEnd.getTime() > reference.getTime();
    }

    public static Calendar addMonths(Calendar calendar, int value) {
        return add(calendar, Calendar.MONTH, value);
    }

    public static Calendar addDays(Calendar calendar, int value) {
        return add(calendar, Calendar.DATE, value);
    }

    public static Calendar addHours(Calendar calendar, int value) {
        return add(calendar, HOUR_OF_DAY, value);
    }

    /**
     * Works on a clone, so the argument is never changed.
     */
    private static Calendar add(Calendar calendar, int fieldUnit, int value) {
        Calendar result = (Calendar) calendar.clone();
        result.add(fieldUnit, value);
        return result;
    }

    /**
     * Indica se a data esta 'nula'. Datas 'nulas' são representadas por uma
     * data 30/12/1899
     */
    public static boolean isDateEmpty(Date date) {
        // Null counts as empty. The comparison is by day in the default zone, so any time on that
        // day matches.
        if (date == null) {
            return true;
        }

        //30/12/1899 foi utilizado como representação de 'data null' ao invés de 00/00/0000
        Date empty = DateUtils.get(30, Calendar.DECEMBER, 1899);
        return isSameDay(date, empty);
    }

    public static Date getWorkDayBefore(Date date) {
        if (date == null) {
            return null;
        }
        return DateUtils.getWorkDayBefore(toCalendar(date)).getTime();
    }

    /**
     * Mutates the calendar: the time is cleared and the date moves back at least one day, so a
     * workday input still gives the previous workday. Default holiday options apply.
     */
    public static Calendar getWorkDayBefore(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        do {
            calendar.add(Calendar.DATE, -1);
        } while (isHoliday(calendar) || isWeekend(calendar));

        return calendar;
    }

    public static int getYearNow() {
        return todayCalendar().get(Calendar.YEAR);
    }

    /**
     * Zero based
     */
    public static int getMonthNow() {
        return todayCalendar().get(Calendar.MONTH);
    }

    public static int getDayNow() {
        return todayCalendar().get(Calendar.DAY_OF_MONTH);
    }

    public static int getHourNow() {
        return nowCalendar().get(HOUR_OF_DAY);
    }

    public static int getMinutesNow() {
        return nowCalendar().get(MINUTE);
    }

    /**
     * Create a time (01/01/1970 HH:mm:ss.SSS) data
     */
    private static Date time() {
        // Today's clock time is placed on 01/01/1970, so it compares only against parseShortTime
        // results, which sit on that same date.
        Calendar calendar = Calendar.getInstance();
        return get(1, 0, 1970, calendar.get(HOUR_OF_DAY), calendar.get(MINUTE), calendar.get(SECOND), calendar.get(MILLISECOND));
    }

    public static boolean timeBetween(String refStart, String refEnd) throws ParseException {
        return timeBetween(time(), refStart, refEnd);
    }

    public static boolean timeBetween(Date reference, String refStart, String refEnd) throws ParseException {
        return timeBetween(reference, DateUtils.parseShortTime(refStart), DateUtils.parseShortTime(refEnd));
    }

    /**
     * When refStart is after refEnd, the range wraps past midnight: the result is true unless
     * reference lies strictly between refEnd and refStart. For 22:00–06:00, 23:00 and 06:00 are
     * inside and 12:00 is not. Both ends are inclusive in either case.
     */
    public static boolean timeBetween(Date reference, Date refStart, Date refEnd) {
        if (refStart.after(refEnd)) {
            return !betweenExclusive(reference, refEnd, refStart);
        }
        return between(reference, refStart, refEnd);
    }

    /**
     * Strictly after. time must sit on 01/01/1970, as time() does, for this to compare clock times
     * only.
     */
    public static boolean timeAfter(Date time, String timeRef) throws ParseException {
        return time.after(DateUtils.parseShortTime(timeRef));
    }

    public static boolean timeAfter(String timeRef) throws ParseException {
        return timeAfter(time(), timeRef);
    }

    /**
     * Null counts as valid; both bounds are inclusive.
     */
    public static boolean isValidMySQLDate(Date date) {
        return date == null || between(date, MIN_MYSQL_DATETIME, MAX_MYSQL_DATETIME);
    }

    /**
     * The year is compared in the default zone while the text is formatted in timeZone.
     */
    public static String formatDateTimeSmart(Date date, TimeZone timeZone) {
        if (isSameYear(date, new Date())) {
            return format("dd/MM HH:mm", date, timeZone);
        } else {
            return format(DATETIME_SHORT_FORMAT_PATTERN, date, timeZone);
        }
    }

    public static boolean isDayOfWeek(Date date, int dayOfWeek) {
        return isDayOfWeek(toCalendar(date), dayOfWeek);
    }

    public static boolean isDayOfWeek(Calendar cal, int dayOfWeek) {
        return cal.get(Calendar.DAY_OF_WEEK) == dayOfWeek;
    }

    public static LocalDateTime toLocalDateTime(Date date, TimeZone timeZone) {
        if (date == null) {
            return null;
        }

        // A null timeZone falls back to the system default zone.
        ZoneId zoneId = timeZone != null ? timeZone.toZoneId() : ZoneId.systemDefault();

        return date.toInstant()
                .atZone(zoneId)
                .toLocalDateTime();
    }

    /**
     * Up to hour 8 this returns 08:00 today, even at 08:45. From 20:00 it returns 08:00 tomorrow,
     * and otherwise now, all in the default zone.
     */
    public static Date getBusinessTime() {
        Calendar calendar = Calendar.getInstance();
        int hora = calendar.get(Calendar.HOUR_OF_DAY);
        if (hora <= 8) {
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        } else if (hora >= 20) {
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            //Hora do outro dia
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            return calendar.getTime();
        }
        return calendar.getTime();
    }

    /**
     * Elabora um diaMes para o mes atual com base no diaMes desejado
     */
    public static int getValidMonthDay(int dayOfMonth) {
        return getValidMonthDay(YearMonth.now(), dayOfMonth);
    }

    /**
     * Elabora um diaMes com base no ano/Mes desejado
     */
    public static int getValidMonthDay(YearMonth yearMonth, int dayOfMonth) {
        // Values up to 1, including 0 and negatives, become 1. Larger values are clamped to the
        // month length: 31 gives 28 in February 2023 and 29 in February 2024, and 40 gives 30 in
        // April. No month is shorter than 28 days, so the loop stops there at the latest.
        if(dayOfMonth <= 1){
            return 1;
        }
        
        // Alguns meses possuem menos de 31 dias
        while (dayOfMonth > 28 && yearMonth.lengthOfMonth() < dayOfMonth) {
            dayOfMonth--;
        }
        return dayOfMonth;
    }

    /**
     * Bit flags meant to be combined with |; each value is a distinct power of two.
     */
    public enum HolidayOptions {

        CHECK_TIME(1),
        INCLUDE_MONDAY_CARNIVAL(2),
        INCLUDE_CARNIVAL(4),
        INCLUDE_ASH_WEDNESDAY(8),
        INCLUDE_CHRISTMAS_EVE(16),
        INCLUDE_NEW_YEARS_EVE(32);

        private final int value;

        HolidayOptions(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any shared bit counts, so a combined mask matches each of its parts.
         */
        public boolean match(int options) {
            return (options & value) > 0;
        }

        /**
         * The default covers only the carnival day itself. The bank variants add carnival Monday,
         * Christmas Eve and New Year's Eve, and getBankTimeDefault also adds Ash Wednesday morning
         * through CHECK_TIME.
         */
        public static int getDefault() {
            return INCLUDE_CARNIVAL.value;
        }

        public static int getBankDefault() {
            return INCLUDE_MONDAY_CARNIVAL.value | INCLUDE_CARNIVAL.value
                    | INCLUDE_CHRISTMAS_EVE.value | INCLUDE_NEW_YEARS_EVE.value;
        }

        public static int getBankTimeDefault() {
            return CHECK_TIME.value | INCLUDE_MONDAY_CARNIVAL.value | INCLUDE_CARNIVAL.value
                    | INCLUDE_ASH_WEDNESDAY.value | INCLUDE_CHRISTMAS_EVE.value
                    | INCLUDE_NEW_YEARS_EVE.value;
        }

    }

}
