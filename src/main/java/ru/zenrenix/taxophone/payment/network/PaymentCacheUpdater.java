/*
 * Side-effect step in the payment poll of PaymentApiClient: it mirrors a payment's state into
 * PaymentCache under the current order and returns the same object unchanged.
 */
package ru.zenrenix.taxophone.payment.network;

import ru.zenrenix.taxophone.payment.cache.PaymentCache;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentStatus;

public final class PaymentCacheUpdater implements io.reactivex.functions.Function {
    public static final PaymentCacheUpdater INSTANCE = new PaymentCacheUpdater();

    private PaymentCacheUpdater() {
    }

    @Override
    public final Object apply(Object o) throws Exception {
        PaymentStatus paymentStatus = (PaymentStatus) o;
        // A completed payment leaves the cache untouched, a pending one stores its id, and a
        // failed one removes both the cached id and the card-in-progress flag.
        if (!paymentStatus.isCompleted()) {
            if (!paymentStatus.isFailed()) {
                long orderId = PaymentApiClient.getCurrentOrderId();
                PaymentCache.saveCachedPaymentId(orderId, paymentStatus.getId());
            } else {
                PaymentCache.clearCachedPaymentId(PaymentApiClient.getCurrentOrderId());
                PaymentCache.clearCardPaymentInProgress(PaymentApiClient.getCurrentOrderId());
            }
        }
        return paymentStatus;
    }
}
