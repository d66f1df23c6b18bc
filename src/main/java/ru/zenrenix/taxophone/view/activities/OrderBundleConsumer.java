package ru.zenrenix.taxophone.view.activities;

import g.c.z.f_2;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

/**
 * Passes each emitted OrderBundle to OrdersActivity.handleOrderBundle, then returns the same
 * bundle unchanged.
 */
public final class OrderBundleConsumer implements f_2 {
    public final OrdersActivity activity;

    public OrderBundleConsumer(OrdersActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object apply(Object obj) {
        OrderBundle bundle = (OrderBundle) obj;
        OrdersActivity.handleOrderBundle(this.activity, bundle);
        return bundle;
    }
}
