/*
 * Converts between Date and the backend's ISO-8601 text, always in UTC. parse tries each pattern
 * in turn with a strict formatter and returns the first one that succeeds. toIsoString always
 * writes the first pattern, the one with an offset.
 */
package com.evdarix.lib.mlkc.utilities.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO-8601 dates as the backend writes them ("2017-05-04T00:00:00+00:00", "2017-05-04T00:00:00Z" or
 * "2017-05-04"), read and written in UTC.
 */
public final class DateUtils {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * Order matters because SimpleDateFormat.parse(String) accepts a prefix of the text. Tried
     * first, the date-only form would read "2017-05-04T10:00:00+02:00" as midnight and drop the
     * time and offset.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private DateUtils() {
    }

    private static SimpleDateFormat format(String pattern) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(UTC);
        // Strict parsing rejects values such as month 13 instead of rolling them into the next
        // year.
        format.setLenient(false);
        return format;
    }

    /**
     * @return the date, or null for null or text in none of the forms above
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                return format(pattern).parse(text);
            } catch (ParseException e) {
                // next form
            }
        }
        return null;
    }

    public static String toIsoString(Date date) {
        // XXX writes a zero offset as "Z", so the output looks like "2017-05-04T00:00:00Z".
        return date == null ? null : format(PATTERNS[0]).format(date);
    }

    /**
     * @return year, month (1 to 12) and day of the date in UTC
     */
    public static int[] toYmdParts(Date date) {
        Calendar calendar = Calendar.getInstance(UTC);
        calendar.setTime(date);
        // Calendar.MONTH counts from 0, hence the +1. The date must not be null, because setTime
        // needs a value.
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)};
    }
}
