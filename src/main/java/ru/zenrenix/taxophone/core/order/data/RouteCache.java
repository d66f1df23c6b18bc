package ru.zenrenix.taxophone.core.order.data;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;

/**
 * Route points of created orders, by order id, kept until the server's route arrives.
 */
public class RouteCache {

    private final Map<Long, MapPoint[]> routes = new HashMap<>();

    public void put(long orderId, MapPoint[] points) {
        routes.put(orderId, points);
    }

    public MapPoint[] get(long orderId) {
        return routes.get(orderId);
    }
}
