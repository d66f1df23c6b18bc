package ru.zenrenix.taxophone.core.client_data.events;

import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

/**
 * Sent when the state of the order being composed changes: it carries the new preliminary cost
 * information.
 */
public class OrderCurrentState {

    private final OrderPreliminaryInfo info;

    public OrderCurrentState(OrderPreliminaryInfo info) {
        this.info = info;
    }

    public OrderPreliminaryInfo getInfo() {
        return info;
    }
}
