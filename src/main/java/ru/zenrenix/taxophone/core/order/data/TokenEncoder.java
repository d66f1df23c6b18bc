package ru.zenrenix.taxophone.core.order.data;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

public class TokenEncoder {
    /**
     * Keeps only the digits of a time token, so "2024-01-31 23:59:59" becomes "20240131235959".
     * Encoding a token twice gives the same result.
     */
    public static String encode(String token) {
        return token == null ? null : token.replaceAll("[^0-9]", "");
    }

    /**
     * The target keeps its own route info; it takes the source's only when it has none.
     */
    public static void copyOrderInfo(Order source, Order target) {
        if (source != null && target != null && target.getRouteInfo() == null) {
            target.setRouteInfo(source.getRouteInfo());
        }
    }
}
