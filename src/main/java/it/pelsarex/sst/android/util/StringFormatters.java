package it.pelsarex.sst.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Conversions between the values the app shows or stores and their strings.
 */
public class StringFormatters {

    /** Separates the values of a stored list, such as the partner tags of a filter. */
    private static final String SEPARATOR = ",";

    private static final String DEFAULT_DATE_PATTERN = "dd/MM/yyyy";

    public static String[] arrayFromString(String string) {
        // Without this check, "".split would give one empty string instead of none.
        if (string == null || string.isEmpty()) {
            return new String[0];
        }
        // Values must not contain the separator, and trailing empty values are dropped, so "a,b,"
        // gives two.
        return string.split(SEPARATOR);
    }

    public static String stringFromArray(String[] array) {
        return array == null ? "" : String.join(SEPARATOR, array);
    }

    public static String stringFromList(List<String> list) {
        return list == null ? "" : String.join(SEPARATOR, list);
    }

    public static String[] stringArrayFromList(List<String> list) {
        return list.toArray(new String[list.size()]);
    }

    public static String dateToString(Date date) {
        return dateToString(date, DEFAULT_DATE_PATTERN);
    }

    public static String dateToString(Date date, String pattern) {
        // Locale.US keeps ASCII digits whatever the device's language. A new formatter is made per
        // call because SimpleDateFormat is not thread-safe.
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Returns null for a missing or unreadable value.
     */
    public static Date dateFromString(String string, String pattern) {
        if (string == null) {
            return null;
        }
        try {
            // The formatter is lenient, so day 32 of January rolls into February; text after the
            // date is ignored.
            return new SimpleDateFormat(pattern, Locale.US).parse(string.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Replaces every occurrence of token in text; a null value stands as the empty string.
     */
    public static String nullSafeReplace(String text, String token, String value) {
        if (text == null) {
            return null;
        }
        return text.replace(token, value == null ? "" : value);
    }

    /**
     * Sizes in binary units, such as "512 B" or "1.5 MB".
     */
    public static String formatFileSize(long size) {
        int unit = 1024;
        if (size < unit) {
            return size + " B";
        }
        // For example, 1536 gives exp 1 and "1.5 KB"; the largest long gives exp 6, the last
        // letter, E.
        int exp = (int) (Math.log(size) / Math.log(unit));
        return String.format(Locale.US, "%.1f %sB", size / Math.pow(unit, exp), "KMGTPE".charAt(exp - 1));
    }
}
