/*
 * An RxJava mapping step that hands each emitted GpayTransaction to the PaymentManager for saving,
 * then passes the same object downstream unchanged.
 */
package ru.zenrenix.taxophone.payment;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;

public final class GpayTransactionHandler implements Function {
    public final PaymentManager presenter;

    public GpayTransactionHandler(PaymentManager paymentManager) {
        this.presenter = paymentManager;
    }

    @Override
    public final Object apply(Object o) {
        PaymentManager paymentManager = this.presenter;
        // The cast throws ClassCastException if the upstream emits anything other than a
        // GpayTransaction.
        GpayTransaction gpayTransaction = (GpayTransaction) o;
        paymentManager.saveTransactionSafely(gpayTransaction);
        return gpayTransaction;
    }
}
