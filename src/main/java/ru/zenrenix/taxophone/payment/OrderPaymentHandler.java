/*
 * An RxJava mapping step bound to one Order: each emitted PaymentStatus is applied to that order
 * through PaymentManager, then emitted again unchanged.
 */
package ru.zenrenix.taxophone.payment;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentStatus;

public final class OrderPaymentHandler implements Function {
    public final Order orderModel;

    public OrderPaymentHandler(Order order) {
        this.orderModel = order;
    }

    @Override
    public final Object apply(Object o) throws Exception {
        Order order = this.orderModel;
        PaymentStatus paymentStatus = (PaymentStatus) o;
        PaymentManager.applyPaymentStatus(order, paymentStatus);
        // Returning the input lets later operators keep receiving the status itself.
        return paymentStatus;
    }
}
