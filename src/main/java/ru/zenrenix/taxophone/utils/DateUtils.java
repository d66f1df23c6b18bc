package ru.zenrenix.taxophone.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.zenrenix.taxophone.core.time.DateFormatter;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;

/**
 * Dates as the server sends them (yyyyMMddHHmmss, or ISO 8601) and as the screens show them.
 */
public class DateUtils {
    public static final String SERVER_FORMAT = "yyyyMMddHHmmss";
    public static final String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm";
    private static final String DATE_FORMAT = "dd.MM.yyyy";
    private static final String TIME_FORMAT = "HH:mm";
    private static final String[] ISO_FORMATS = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"};

    public static Date now() {
        return new Date();
    }

    public static String format(Date date) {
        return new SimpleDateFormat(SERVER_FORMAT, Locale.US).format(date);
    }

    /**
     * The current time on the service's clock, in the server format.
     */
    public static String getCurrentTime() {
        return format(DateFormatter.getInstance().toServerTime(new Date()));
    }

    public static void log(String token) {
        Logger.getInstance().debugWithTag(DateUtils.class, "TOKEN", token);
    }

    /**
     * Reads a server time; null when the text is empty or not a server time.
     */
    public static Date parseDate(String text) {
        return parse(text, SERVER_FORMAT);
    }

    /**
     * Reads an ISO 8601 time, with or without its zone; null when it cannot be read.
     */
    public static Calendar parseIsoDate(String text) {
        for (String pattern : ISO_FORMATS) {
            Date date = parse(text, pattern);
            if (date != null) {
                return calendar(date);
            }
        }
        return null;
    }

    /**
     * Reads a server time or an ISO 8601 time; null when it is neither.
     */
    public static Calendar parseCalendar(String text) {
        Date date = parseDate(text);
        return date != null ? calendar(date) : parseIsoDate(text);
    }

    public static Calendar toCalendar(String text) {
        return parseCalendar(text);
    }

    public static String formatTime(Calendar calendar) {
        return calendar == null ? "" : new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(calendar.getTime());
    }

    public static String formatTime(Date date) {
        return date == null ? "" : new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(date);
    }

    public static String formatDateTime(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault()).format(date);
    }

    /**
     * The date on the clock of the zone UTC+timeZone hours; only the time when timeOnly is set.
     */
    public static String formatDate(Date date, int timeZone, boolean timeOnly) {
        SimpleDateFormat format = new SimpleDateFormat(timeOnly ? TIME_FORMAT : DATE_TIME_FORMAT, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", timeZone)));
        return format.format(date);
    }

    public static String formatSubtitle(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * The date in the server format on the clock of the given zone.
     */
    public static String formatForAddress(Date date, Address address) {
        return format(DateFormatter.getInstance().toCalendar(date, address).getTime());
    }

    /**
     * True when the time (in the format of DateFormatter.format) lies between start and end.
     */
    public static boolean isInRange(String time, Date start, Date end) {
        Date date = parse(time, DATE_TIME_FORMAT);
        return date != null && start != null && end != null && !date.before(start) && !date.after(end);
    }

    public static String formatPreOrderDate(Order order, boolean toLocal) {
        return formatServerTime(order.getPreorderTime(), toLocal);
    }

    public static String getPreOrderFormattedDateString(Order order, boolean toLocal) {
        return formatPreOrderDate(order, toLocal);
    }

    public static String formatPreorderTime(OrderDetails orderDetails, boolean toLocal) {
        return formatServerTime(orderDetails.getPreOrderTime(), toLocal);
    }

    /**
     * Shows a server time, put on the device's clock when toLocal is set; "" when it cannot be
     * read.
     */
    private static String formatServerTime(String text, boolean toLocal) {
        Date date = parseDate(text);
        if (date == null) {
            return "";
        }
        return formatDateTime(toLocal ? DateFormatter.getInstance().toLocalTime(date) : date);
    }

    private static Date parse(String text, String pattern) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
