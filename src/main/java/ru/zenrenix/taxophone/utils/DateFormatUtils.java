/*
 * Formats a Date as yyyyMMddHHmmss in the device's default time zone. A new formatter is built on
 * each call.
 */
package ru.zenrenix.taxophone.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {
    /**
     * Server date format, e.g. 20240131235959.
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
    }
}
