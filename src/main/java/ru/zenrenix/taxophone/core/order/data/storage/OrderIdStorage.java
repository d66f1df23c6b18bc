/*
 * Each list lives in one preference string: it is split on commas when read and joined with commas
 * when written. Every change therefore reads and rewrites the whole string. The marks share a
 * single key, whichever store method writes them.
 */
package ru.zenrenix.taxophone.core.order.data.storage;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.core.preferences.PreferenceStore;

/**
 * Keeps the ids of the client's orders (for the order history and the state requests) and a set
 * of order-related marks in the preferences. Both are stored comma-separated.
 */
public class OrderIdStorage {

    private static final String ORDER_IDS = "OrderIds";
    private static final String ORDER_VALUES = "OrderValues";
    private static final String LAST_ORDER_ID = "LastOrderId";

    private OrderIdStorage() {
    }

    /**
     * Empty pieces are dropped, so an unset key (read as "") gives [] and "12,,15" gives [12, 15].
     */
    private static List<String> read(String key) {
        List<String> result = new ArrayList<>();
        String raw = PreferenceStore.getString(key);
        if (!TextUtils.isEmpty(raw)) {
            for (String item : raw.split(",")) {
                if (!item.isEmpty()) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * A comma inside a value would split it into two entries on the next read, so such values are
     * refused, as are empty and already present ones. Appending "15" to "12,15" writes nothing.
     */
    private static void append(String key, String value) {
        List<String> items = read(key);
        if (value != null && !value.isEmpty() && !value.contains(",") && !items.contains(value)) {
            items.add(value);
            PreferenceStore.putString(key, TextUtils.join(",", items));
        }
    }

    public static List<Long> getOrderIds() {
        List<Long> ids = new ArrayList<>();
        for (String item : read(ORDER_IDS)) {
            try {
                ids.add(Long.parseLong(item));
            } catch (NumberFormatException ignored) {
                // A damaged entry is skipped.
            }
        }
        return ids;
    }

    /**
     * Zero and negative ids never enter the list.
     */
    public static void addOrderId(long orderId) {
        if (orderId > 0) {
            append(ORDER_IDS, String.valueOf(orderId));
        }
    }

    /**
     * Matches by the decimal string, so removing 15 from "12,15" stores "12". The string is
     * rewritten even when the id was absent.
     */
    public static void removeOrderId(long orderId) {
        List<String> items = read(ORDER_IDS);
        items.remove(String.valueOf(orderId));
        PreferenceStore.putString(ORDER_IDS, TextUtils.join(",", items));
    }

    public static void keepOrderId(long orderId) {
        addOrderId(orderId);
    }

    /**
     * Remembers the id as the last selected order and keeps it in the list.
     */
    public static void storeOrderId(long orderId) {
        addOrderId(orderId);
        // Same positive-id guard as addOrderId, so an id of 0 changes neither key.
        if (orderId > 0) {
            PreferenceStore.putString(LAST_ORDER_ID, String.valueOf(orderId));
        }
    }

    public static void storeString(String value) {
        append(ORDER_VALUES, value);
    }

    public static void storeValue(String value) {
        append(ORDER_VALUES, value);
    }

    public static void storeExtraValue(String value) {
        append(ORDER_VALUES, value);
    }

    public static void storeSecondaryValue(String value) {
        append(ORDER_VALUES, value);
    }

    /**
     * Matches whole entries only: with "ab,cd" stored, "ab" matches but "a" does not.
     */
    public static boolean hasValue(String value) {
        return read(ORDER_VALUES).contains(value);
    }

    public static boolean containsValue(String value) {
        return hasValue(value);
    }
}
