/*
 * Formats dates as locale-dependent, date-only strings in three styles through one shared instance
 * from getInstance. Each style sits in a ThreadLocal, so every thread lazily builds its own
 * DateFormat on first use and reuses it afterwards, because DateFormat instances hold mutable
 * state and are not synchronized. The format methods only fetch the calling thread's formatter and
 * format with it.
 */
package com.evdarix.mlks.core.util;

import java.text.DateFormat;
import java.util.Date;

public final class DateFormats {

    private static final DateFormats instance = new DateFormats();
    /**
     * Each thread's formatter is created with the default locale in effect when that thread first
     * calls get; a later change of default locale does not reach threads that already have one.
     */
    private static final ThreadLocal<DateFormat> defaultDateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createDateFormat();
        }

        protected DateFormat createDateFormat() {
            // The no-argument form uses DateFormat.DEFAULT, which equals MEDIUM, so formatDefault
            // gives the same text as formatMedium.
            return DateFormat.getDateInstance();
        }
    };
    private static final ThreadLocal<DateFormat> fullDateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createDateFormat();
        }

        protected DateFormat createDateFormat() {
            return DateFormat.getDateInstance(DateFormat.FULL);
        }
    };
    private static final ThreadLocal<DateFormat> mediumDateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createDateFormat();
        }

        protected DateFormat createDateFormat() {
            return DateFormat.getDateInstance(DateFormat.MEDIUM);
        }
    };

    public static DateFormats getInstance() {
        return instance;
    }

    private DateFormats() {
    }

    public String formatDefault(Date date) {
        return defaultDateFormat.get().format(date);
    }

    public String formatFull(Date date) {
        return fullDateFormat.get().format(date);
    }

    public String formatMedium(Date date) {
        return mediumDateFormat.get().format(date);
    }
}
