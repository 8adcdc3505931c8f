package com.lanrezo.baselibrary.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the servers and the read-news table write them. formatDate gives "yyyy-MM-dd", which
 * sorts as text in date order (the table compares dates with "<").
 */
public class TimeUtils {
    private static final String DATE = "yyyy-MM-dd";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static String formatDate(long millis) {
        // A new SimpleDateFormat per call, since one instance is not safe across threads. The
        // device time zone applies.
        return new SimpleDateFormat(DATE, Locale.US).format(new Date(millis));
    }

    public static String formatTime(long millis) {
        return new SimpleDateFormat(TIME, Locale.US).format(new Date(millis));
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" to milliseconds; 0 when the text does not parse.
     */
    public static long parseTime(String time) {
        try {
            // Parsing starts at the beginning of the text, and trailing text after the seconds is
            // ignored. Locale.US keeps the digits and separators fixed.
            return new SimpleDateFormat(TIME, Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
