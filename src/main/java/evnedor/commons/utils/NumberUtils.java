/*
 * Adds to Apache Commons Lang's NumberUtils: lenient conversion of objects to int and long,
 * formatting and parsing through shared DecimalFormat patterns, parsing of Brazilian real currency
 * text, cent and CNAB-style amounts, and BigDecimal comparisons that read null as zero. Each
 * shared DecimalFormat is used only while holding a lock on that same instance. Formats built from
 * a pattern take their separator symbols from the JVM default locale, so the '.' and ',' in the
 * examples can swap.
 */
package evnedor.commons.utils;

import com.google.gson.internal.LazilyParsedNumber;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Esta classe complementa a classe de NumberUtils do apache commons
 *
 */
public class NumberUtils extends org.apache.commons.lang3.math.NumberUtils {

    /**
     * Groups thousands and keeps two decimals: 1234.5 gives "1,234.50" with English symbols. parse
     * reads the same shape back.
     */
    private static final DecimalFormat df = new DecimalFormat("#,##0.00");
    /**
     * Digits grouped by three with no decimals: 1234567 gives "1,234,567".
     */
    private static final DecimalFormat dfInt9 = new DecimalFormat("###,###,###");
    /**
     * Two decimals and no grouping: 1234.5 gives "1234.50".
     */
    private static final DecimalFormat dfDelphi = new DecimalFormat("#0.00");
    /**
     * Up to three decimals with trailing zeros dropped: 12.5000 gives "12.5".
     */
    private static final DecimalFormat dfPercent = new DecimalFormat("#0.###");
    /**
     * Always four decimals: 1.5 gives "1.5000".
     */
    private static final DecimalFormat dfFourDecimalPlaces = new DecimalFormat("##0.0000");
    private static final DecimalFormat dfReal = new DecimalFormat("R$ #,##0.00");

    public static int toInt(Object value) {
        return toInt(value, 0);
    }

    /**
     * Numbers are truncated by intValue (3.9 gives 3), strings go to Integer.parseInt without
     * trimming, and booleans give 1 or 0. defaultValue applies only to null.
     */
    public static int toInt(Object value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        } else if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            return Integer.parseInt((String) value);
        } else if (value instanceof Boolean) {
            return (((boolean) value) ? 1 : 0);
        } else {
            throw new RuntimeException("Tipo não suportado: " + value.getClass());
        }
    }


    /**
     * Like toInt without the Boolean case, so a Boolean throws.
     */
    public static long toLong(Object value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            return Long.parseLong((String) value);
        } else {
            throw new RuntimeException("Tipo não suportado: " + value.getClass());
        }
    }

    public static long toLong(Object value) {
        return toLong(value, 0);
    }


    public static String formatInt9(int value) {
        synchronized (dfInt9) {
            return dfInt9.format(value);
        }
    }

    public static String formatInt6(String value) {
        // Inserts a dot after the first three characters: "123456" gives "123.456". Strings
        // shorter than three characters throw.
        return value.substring(0, 3) + "." + value.substring(3);
    }

    /**
     * Rounds half-even, the DecimalFormat default, so 0.125 gives "0.12".
     */
    public static String format(double value) {
        synchronized (df) {
            return df.format(value);
        }
    }

    public static double parse(String valor) throws ParseException {
        synchronized (df) {
            // DecimalFormat.parse stops at the first character it cannot use, so trailing text is
            // ignored. It throws ParseException only when no number starts the string.
            return df.parse(valor).doubleValue();
        }
    }

    public static String format(BigDecimal value) {
        synchronized (df) {
            return df.format(value);
        }
    }

    public static String formatDelphi(double value) {
        synchronized (dfDelphi) {
            return dfDelphi.format(value);
        }
    }

    public static String formatDelphi(BigDecimal value) {

        if (value == null) {

            // Null formats as zero instead of throwing.
            return "0.00";

        } else {

            synchronized (dfDelphi) {
                return dfDelphi.format(value);
            }
        }
    }

    public static String formatPorcentagem(BigDecimal value) {
        synchronized (dfPercent) {
            return dfPercent.format(value);
        }
    }

    public static String formatFourDecimalPlaces(BigDecimal value) {
        synchronized (dfFourDecimalPlaces) {
            return dfFourDecimalPlaces.format(value);
        }
    }


    /**
     * Every entry must parse, and the first bad one throws NumberFormatException.
     */
    public static long[] parseLong(String[] list) {
        long[] result = new long[list.length];

        for (int i = 0; i < list.length; i++) {
            result[i] = Long.parseLong(list[i]);
        }

        return result;
    }

    /**
     * Converte o texto para um valor long
     */
    public static long parseLong(String text, long defaultValue) {

        if (text != null) {

            text = text.trim();

            if (text.length() > 0) {

                try {

                    return Long.parseLong(text);

                } catch (NumberFormatException e) {

                    // Malformed text is reported on standard error and falls through to
                    // defaultValue, as null and blank text do.
                    e.printStackTrace();
                }
            }
        }

        return defaultValue;
    }

    public static double getDouble(BigInteger value) {
        // Null gives 0.
        return value != null ? value.doubleValue() : 0;
    }

    public static int compare(final Number v1, final Number v2) {

        // Gson's lazily parsed numbers compare exactly through their text, so "0.1" and "0.10" are
        // equal.
        if (v1 instanceof LazilyParsedNumber && v2 instanceof LazilyParsedNumber) {
            return new java.math.BigDecimal(v1.toString()).compareTo(new java.math.BigDecimal(v2.toString()));
        }

        // When both values share a boxed type, that type's own compareTo is used. Any other
        // pairing, such as Integer 1 with Long 1, falls through to Double.compare of the double
        // values, which gives 0 here.
        if (v1 instanceof Integer && v2 instanceof Integer) {
            return ((Integer) v1).compareTo((Integer) v2);
        }

        if (v1 instanceof Long && v2 instanceof Long) {
            return ((Long) v1).compareTo((Long) v2);
        }

        if (v1 instanceof Double && v2 instanceof Double) {
            return ((Double) v1).compareTo((Double) v2);
        }

        if (v1 instanceof Float && v2 instanceof Float) {
            return ((Float) v1).compareTo((Float) v2);
        }

        if (v1 instanceof Byte && v2 instanceof Byte) {
            return ((Byte) v1).compareTo((Byte) v2);
        }

        if (v1 instanceof Short && v2 instanceof Short) {
            return ((Short) v1).compareTo((Short) v2);
        }

        //noinspection UseCompareMethod
        return Double.compare(v1.doubleValue(), v2.doubleValue());
    }

    /**
     * Accepts two text shapes. With a " BRL" ending, the suffix and commas are removed, so
     * "1,234.56 BRL" becomes 1234.56. Otherwise the first "R$ " is removed, dots are dropped and
     * commas become the decimal point, so "R$ 1.234,56" also becomes 1234.56.
     */
    public static BigDecimal parseCurrency(String text) {

        if (text == null) {
            return BigDecimal.ZERO;
        }

        StringBuilder sb = new StringBuilder(text);

        if (StringUtils.endsWith(sb, " BRL")) {

            sb.delete(sb.length() - 4, sb.length());
            StringUtils.replace(sb, ",", "");

        } else {

            //Remover os caracteres não necessários do formato Real (R$ 999.999,99)
            int pos = sb.indexOf("R$ ");

            if (pos >= 0) {
                sb.delete(pos, pos + 3);
            }

            StringUtils.replace(sb, ".", "");
            StringUtils.replace(sb, ",", ".");
        }

        text = sb.toString().trim();

        // Null and blank text give zero; other non-numeric text makes BigDecimal throw
        // NumberFormatException.
        if (text.length() == 0) {
            return BigDecimal.ZERO;
        }

        return new BigDecimal(text);
    }

    /**
     * Only NumberFormatException is mapped to defaultValue, and null text still gives zero.
     */
    public static BigDecimal parseCurrency(String text, BigDecimal defaultValue) {

        try {

            return parseCurrency(text);

        } catch (NumberFormatException ex) {

            return defaultValue;
        }
    }


    /**
     * Null counts as zero, and compareTo ignores scale, so 2.0 equals 2.00 and null equals 0. The
     * ordering helpers below follow the same two rules.
     */
    public static boolean equals(BigDecimal v1, BigDecimal v2) {

        if (v1 == null) {
            v1 = BigDecimal.ZERO;
        }

        if (v2 == null) {
            v2 = BigDecimal.ZERO;
        }

        return v1.compareTo(v2) == 0;
    }


    public static boolean equals(BigDecimal v1, int v2) {
        return equals(v1, new BigDecimal(v2));
    }


    public static boolean lessThan(BigDecimal v1, BigDecimal v2) {

        if (v1 == null) {
            v1 = BigDecimal.ZERO;
        }

        if (v2 == null) {
            v2 = BigDecimal.ZERO;
        }

        return v1.compareTo(v2) < 0;
    }

    public static boolean lessThan(BigDecimal v1, int v2) {
        return lessThan(v1, new BigDecimal(v2));
    }


    public static boolean lessThanZero(BigDecimal v1) {
        return lessThan(v1, 0);
    }

    public static boolean lessEqualsZero(BigDecimal v1) {
        return lessEquals(v1, 0);
    }

    public static boolean lessEquals(BigDecimal v1, BigDecimal v2) {

        if (v1 == null) {
            v1 = BigDecimal.ZERO;
        }

        if (v2 == null) {
            v2 = BigDecimal.ZERO;
        }

        return v1.compareTo(v2) <= 0;
    }

    public static boolean lessEquals(BigDecimal v1, int v2) {
        return lessEquals(v1, new BigDecimal(v2));
    }


    public static boolean greaterThan(BigDecimal v1, BigDecimal v2) {

        if (v1 == null) {
            v1 = BigDecimal.ZERO;
        }

        if (v2 == null) {
            v2 = BigDecimal.ZERO;
        }

        return v1.compareTo(v2) > 0;
    }

    public static boolean greaterThan(BigDecimal v1, int v2) {
        return greaterThan(v1, new BigDecimal(v2));
    }


    public static boolean greaterThanZero(BigDecimal v1) {
        return greaterThan(v1, 0);
    }

    public static boolean greaterEquals(BigDecimal v1, BigDecimal v2) {

        if (v1 == null) {
            v1 = BigDecimal.ZERO;
        }

        if (v2 == null) {
            v2 = BigDecimal.ZERO;
        }

        return v1.compareTo(v2) >= 0;
    }

    public static boolean greaterEquals(BigDecimal v1, int v2) {
        return greaterEquals(v1, new BigDecimal(v2));
    }


    public static BigDecimal max(BigDecimal v1, int v2) {
        // The int is passed first, so on a tie the result is the int-derived value: max(5.00, 5)
        // returns 5, not 5.00.
        return max(new BigDecimal(v2), v1);
    }

    /**
     * Ties return v1, and neither argument may be null.
     */
    public static BigDecimal max(BigDecimal v1, BigDecimal v2) {

        return v1.compareTo(v2) < 0
                ? v2
                : v1;
    }

    /**
     * Starts from the first value, so an empty call throws, and the earliest of equal maxima is
     * kept.
     */
    public static BigDecimal max(BigDecimal... values) {

        BigDecimal max = values[0];

        for (int i = 1; i < values.length; i++) {

            if (values[i].compareTo(max) > 0) {
                max = values[i];
            }
        }

        return max;
    }


    /**
     * Ties return v1.
     */
    public static BigDecimal min(BigDecimal v1, BigDecimal v2) {

        return v1.compareTo(v2) > 0
                ? v2
                : v1;
    }


    public static int toCents(BigDecimal value) {
        // intValue drops the fraction left after scaling: 12.345 becomes 1234.5 and then 1234.
        // Negatives are truncated toward zero.
        return value.multiply(new BigDecimal(100)).intValue();
    }

    public static BigDecimal fromCents(Integer cents) {
        return cents == null ? null : fromCents((int) cents);
    }


    /**
     * Gives a two-place result: 1234 becomes 12.34, and 5 becomes 0.05.
     */
    public static BigDecimal fromCents(int cents) {
        return new BigDecimal(cents)
                .divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
    }

    public static BigDecimal toValueCNAB(String str) {
        // The last two characters are taken as cents: "0012345" becomes "00123.45" and then
        // 123.45.
        return createBigDecimal(str.substring(0, str.length() - 2) + "." + str.substring(str.length() - 2));
    }


    public static String fromValueCNAB(BigDecimal bd) {
        // Rounds half-up to cents and drops the point: 123.456 becomes 123.46 and then "12346".
        return bd.setScale(2, RoundingMode.HALF_UP)
                .toString()
                .replace(".", "");
    }

    public static Long toNullIfZero(long value) {
        // Zero and negative values both map to null.
        return value > 0 ? value : null;
    }

    public static Integer toNullIfZero(int value) {
        return value > 0 ? value : null;
    }

    public static long toZeroIfNull(Long value) {
        return value == null ? 0 : value;
    }

    public static BigDecimal toZeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }


    public static String fromSheetValue(BigDecimal value) {
        // Swaps the decimal point for a comma: 12.5 gives "12,5".
        return value.toString().replace(".", ",");
    }


    public static String formatCurrency(BigDecimal value, Locale locale) {
        // Builds a fresh currency formatter on each call, so symbol and separators follow locale:
        // 5 with Locale.US gives "$5.00".
        return NumberFormat.getCurrencyInstance(locale).format(value);
    }


    public static String formatCurrency(int value, Locale locale) {
        return formatCurrency(new BigDecimal(value), locale);
    }



    /**
     * Puts a grouped two-decimal amount after the literal "R$ ": 1234.5 gives "R$ 1,234.50" with
     * English symbols.
     */
    public static String formatReal(BigDecimal value) {
        // DecimalFormat is not thread-safe, and this one is shared.
        synchronized (dfReal) {
            return dfReal.format(value);
        }
    }
}
