/*
 * An RxJava mapping step that has the orders activity fill each order bundle before passing the
 * same bundle downstream. Operators after it therefore see the bundle only once that call returns.
 */
package ru.zenrenix.taxophone.view.activities;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

/**
 * Passes each emitted OrderBundle to OrdersActivity.fillBundleForActivity, then returns the same
 * bundle unchanged.
 */
public final class OrderBundleConsumer implements Function {
    public final OrdersActivity activity;

    public OrderBundleConsumer(OrdersActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object apply(Object obj) {
        // The raw Function type does no type check, so any value other than an OrderBundle fails
        // at this cast with ClassCastException.
        OrderBundle bundle = (OrderBundle) obj;
        OrdersActivity.fillBundleForActivity(this.activity, bundle);
        return bundle;
    }
}
