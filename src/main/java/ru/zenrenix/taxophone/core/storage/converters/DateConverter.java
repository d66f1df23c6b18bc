package ru.zenrenix.taxophone.core.storage.converters;

import java.util.Date;

/**
 * Stores dates as milliseconds since the epoch; null stays null both ways.
 */
public class DateConverter {

    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
