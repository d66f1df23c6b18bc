/*
 * RxJava function that reports each polled list to SpecialTransportOrderManager.onBundlesPolled
 * and returns the same list unchanged, so the stream keeps its value while the manager is updated.
 */
package ru.zenrenix.taxophone.specialtransport.orders;

import java.util.List;

public final class BundlePoller implements io.reactivex.functions.Function {
    public final SpecialTransportOrderManager manager;

    public BundlePoller(SpecialTransportOrderManager specialTransportOrderManager) {
        this.manager = specialTransportOrderManager;
    }

    @Override
    public final Object apply(Object o) {
        SpecialTransportOrderManager manager = this.manager;
        List orders = (List) o;
        manager.onBundlesPolled(orders);
        return orders;
    }
}
