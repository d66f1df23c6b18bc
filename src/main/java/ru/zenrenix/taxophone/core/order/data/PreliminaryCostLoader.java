package ru.zenrenix.taxophone.core.order.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.settings.GroupManager;

/**
 * Asks the backend for the preliminary cost of an order being composed or edited.
 */
public class PreliminaryCostLoader {

    private PreliminaryCostLoader() {
    }

    /**
     * Runs on the calling thread. For an order being edited (details given) its id is sent too,
     * so the server can count the change against the order.
     */
    public static OrderPreliminaryInfo load(OrderPreliminaryCostRequest request, OrderDetails details) throws IOException {
        JsonObject body = OrderApi.gson().toJsonTree(request).getAsJsonObject();
        if (details != null) {
            body.addProperty("order_id", details.getOrderId());
        }
        JsonElement data = OrderApi.execute(OrderApi.service().calcOrderCost(
                AuthManager.getInstance().getLogin(), GroupManager.getInstance().getActiveSectionName(), body));
        return OrderApi.gson().fromJson(data, OrderPreliminaryInfo.class);
    }
}
