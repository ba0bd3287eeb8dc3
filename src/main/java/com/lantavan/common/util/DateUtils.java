package com.lantavan.common.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static String DATE_PATTERN = "yyyy-MM-dd";
    public static String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static SimpleDateFormat dateFormatter;
    static Calendar calendar = Calendar.getInstance();


    /**
     * Returns 0 for an empty or unparseable date, which cannot be told apart from the epoch. An
     * empty pattern falls back to DATETIME_PATTERN.
     */
    public static long parseMillis(String strDate, String pattern) {
        try {
            if (!TextUtils.isEmpty(strDate)) {
                if (TextUtils.isEmpty(pattern)) {
                    pattern = DATETIME_PATTERN;
                }
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                return format.parse(strDate).getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * Return the date in the format: yyyy-MM-dd.
     *
     * @param date the date to be formated into a date string.
     * @return the formated date string.
     */
    public static String formatDate(Date date) {
        return getDateFormatter().format(date);
    }

    /**
     * Returns the date formatter.
     *
     * @return the date formatter.
     */
    public static SimpleDateFormat getDateFormatter() {
        // One lazily created formatter is shared by all callers. SimpleDateFormat is not
        // thread-safe, so share it across threads only with care.
        if (dateFormatter == null) {
            // Uses its own literal pattern, so reassigning DATE_PATTERN has no effect here.
            dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        }
        return dateFormatter;
    }

    /**
     * Return the parsed date.
     *
     * @param s the date string formatted by the format.
     * @param format the format of the date.
     */
    public static Date parseDate(String s, String format) {
        // Returns null for an empty or unparseable string. A new formatter is built on each call.
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        try {
            return new SimpleDateFormat(format).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

}
