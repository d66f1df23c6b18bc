package ru.zenrenix.taxophone.core.order.data;

import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;

/**
 * Checks the crew card the client picked in the crew list: whether the order draft holds a chosen
 * crew that can be given to the order.
 */
public class CardHandler {

    public Boolean check() {
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        return draft != null && draft.getCrew() != null;
    }
}
