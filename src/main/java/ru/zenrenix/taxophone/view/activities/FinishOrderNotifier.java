/*
 * RxJava mapping step that casts each emitted value to Order, passes it with the held
 * FinishOrderActivity to onOrderChanged for its side effects, and emits the same Order; a
 * non-Order value throws ClassCastException.
 */
package ru.zenrenix.taxophone.view.activities;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

public final class FinishOrderNotifier implements Function {
    public final FinishOrderActivity activity;

    @Override
    public final Object apply(Object obj) {
        FinishOrderActivity finishOrderActivity = this.activity;
        final Order order = (Order) obj;
        FinishOrderActivity.onOrderChanged(finishOrderActivity, order);
        return order;
    }

    public FinishOrderNotifier(FinishOrderActivity finishOrderActivity) {
        activity = finishOrderActivity;
    }
}
