package ru.zenrenix.taxophone.core.specialtransport.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.core.order.data.TaxiCallerApi;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderParams;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;

/**
 * The special-transport services of the company, and the request being made as the backend
 * completes it for the draft (its machines, the available transport, whether it is ready).
 */
public class OrderRequests {

    public static List<OrderParams> getServices(String phone, String section) throws IOException {
        JsonElement data = TaxiCallerApi.Client.execute(SpecialTransportApi.service().getServices(phone, section));
        return SpecialTransportApi.list(new Gson(), data, "services", new TypeToken<ArrayList<OrderParams>>() {
        }.getType());
    }

    /**
     * Sends the draft's addresses and time with the chosen service; the answer is the request with
     * the machines that can do the work.
     */
    public static OrderDetails getOrder(String phone, String section) throws IOException {
        Gson gson = new Gson();
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        OrderParams service = SpecialTransportOrderManager.getInstance().getSelectedService();
        JsonObject body = TaxiCallerApi.Client.body(
                "phone", phone,
                "tm_key", section,
                "service_id", service != null ? service.getId() : null,
                "start_time", draft != null ? SpecialTransportApi.formatTime(draft.getDate()) : null);
        if (draft != null) {
            body.add("addresses", gson.toJsonTree(draft.getAddresses()));
        }
        if (service != null) {
            body.add("requirements", gson.toJsonTree(service.getRequirements()));
        }
        OrderDetails current = SpecialTransportOrderManager.getInstance().getCurrentOrder();
        if (current != null) {
            body.add("extras", gson.toJsonTree(current.getExtras()));
        }
        JsonElement data = TaxiCallerApi.Client.execute(SpecialTransportApi.service().getOrder(body));
        if (!data.isJsonObject()) {
            throw new IOException("no order");
        }
        return gson.fromJson(data, OrderDetails.class);
    }
}
