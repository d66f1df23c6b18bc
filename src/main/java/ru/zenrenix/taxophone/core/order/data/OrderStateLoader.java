package ru.zenrenix.taxophone.core.order.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderCache;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.settings.GroupManager;

/**
 * Reads order states from the backend (get_order_state) and keeps the last state of each order.
 */
public final class OrderStateLoader {
    private static final long POLL_PERIOD_MS = 5000L;

    private static final Map<String, OrderStateData> states = new ConcurrentHashMap<>();

    private OrderStateLoader() {
    }

    /**
     * The last known state of the order, asking the backend only when there is none yet.
     */
    public static Single<OrderStateData> loadOrderState(String orderId) {
        return Single.fromCallable(() -> {
            OrderStateData known = states.get(orderId);
            return known != null ? known : fetch(orderId);
        });
    }

    /**
     * Always asks the backend.
     */
    public static Single<OrderStateData> reloadOrderState(String orderId) {
        return Single.fromCallable(() -> fetch(orderId));
    }

    /**
     * The state of the selected order, read every five seconds from subscription on. Ticks with
     * no selected order, and failed reads (logged), emit nothing.
     */
    public static Flowable<OrderStateData> observeOrderStates() {
        return Flowable.interval(0L, POLL_PERIOD_MS, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .concatMapMaybe(tick -> pollSelectedOrder());
    }

    private static Maybe<OrderStateData> pollSelectedOrder() {
        Order order = OrderCache.getInstance().getSelectedOrder();
        if (order == null || order.getOrderId() <= 0) {
            return Maybe.empty();
        }
        String orderId = String.valueOf(order.getOrderId());
        return Maybe.fromCallable(() -> fetch(orderId))
                .onErrorResumeNext(error -> {
                    Logger.getInstance().logException(error);
                    return Maybe.empty();
                });
    }

    private static OrderStateData fetch(String orderId) throws IOException {
        String phone = AuthManager.getInstance().getPhoneNumber();
        String section = GroupManager.getInstance().getActiveSectionName();
        JsonElement data = TaxiCallerApi.Client.execute(
                TaxiCallerApi.Client.get().getOrderState(phone, section, orderId));
        OrderStateData state = data.isJsonObject() ? new Gson().fromJson(data, OrderStateData.class) : null;
        if (state == null) {
            // "104": the server has no state for this order.
            throw new IOException("104");
        }
        states.put(orderId, state);
        return state;
    }
}
