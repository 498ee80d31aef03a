package com.jalriro.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats times for display.
 */
public final class DateUtil {

    /**
     * millis since the epoch in the device's time zone, e.g. with "yyyy-MM-dd HH:mm".
     */
    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
