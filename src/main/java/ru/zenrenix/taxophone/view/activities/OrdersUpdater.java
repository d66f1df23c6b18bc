/*
 * RxJava mapping step that casts each value to Order, lets fillOrderForActivity apply it to the
 * held OrdersActivity, and emits that same Order unchanged downstream.
 */
package ru.zenrenix.taxophone.view.activities;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

public final class OrdersUpdater implements Function {
    public final OrdersActivity activity;

    @Override
    public final Object apply(Object obj) {
        OrdersActivity ordersActivity = this.activity;
        final Order order = (Order) obj;
        OrdersActivity.fillOrderForActivity(ordersActivity, order);
        return order;
    }

    public OrdersUpdater(OrdersActivity ordersActivity) {
        activity = ordersActivity;
    }
}
