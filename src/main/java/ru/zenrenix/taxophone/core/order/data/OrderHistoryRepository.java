package ru.zenrenix.taxophone.core.order.data;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.settings.GroupManager;

/**
 * Reads the states of the client's current orders (get_orders_states). The ids come as one
 * comma-separated string, e.g. "12, 15".
 */
public class OrderHistoryRepository {
    private static final long POLL_PERIOD_MS = 10000L;

    /**
     * The states of the orders, read again every ten seconds from subscription on.
     */
    public Flowable<List<OrderStateData>> observeOrderStates(String orderIds) {
        return Flowable.interval(0L, POLL_PERIOD_MS, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .map(tick -> loadOrders(orderIds));
    }

    /**
     * No ids give an empty list without asking the backend.
     */
    public List<OrderStateData> loadOrders(String orderIds) throws Exception {
        List<OrderStateData> states = new ArrayList<>();
        if (TextUtils.isEmpty(orderIds == null ? null : orderIds.trim())) {
            return states;
        }
        String phone = AuthManager.getInstance().getPhoneNumber();
        String section = GroupManager.getInstance().getActiveSectionName();
        JsonElement data = TaxiCallerApi.Client.execute(
                TaxiCallerApi.Client.get().getOrdersStates(phone, section, orderIds.replace(" ", "")));
        if (data.isJsonObject() && data.getAsJsonObject().has("orders")) {
            List<OrderStateData> loaded = new Gson().fromJson(data.getAsJsonObject().get("orders"),
                    new TypeToken<ArrayList<OrderStateData>>() {}.getType());
            if (loaded != null) {
                states.addAll(loaded);
            }
        }
        return states;
    }
}
