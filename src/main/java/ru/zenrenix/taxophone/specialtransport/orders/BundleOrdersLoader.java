/*
 * RxJava function that reports a list of bundle orders, together with the bundle id fixed at
 * construction, to SpecialTransportOrderManager.onBundleOrdersLoaded. It then returns the list
 * unchanged; input that is not a List fails with ClassCastException.
 */
package ru.zenrenix.taxophone.specialtransport.orders;

import java.util.List;

public final class BundleOrdersLoader implements io.reactivex.functions.Function {
    public final SpecialTransportOrderManager manager;
    public final long bundleId;

    public BundleOrdersLoader(SpecialTransportOrderManager specialTransportOrderManager, long bundleId) {
        this.manager = specialTransportOrderManager;
        this.bundleId = bundleId;
    }

    @Override
    public final Object apply(Object o) {
        SpecialTransportOrderManager manager = this.manager;
        long bundleId = this.bundleId;
        List orders = (List) o;
        manager.onBundleOrdersLoaded(bundleId, orders);
        return orders;
    }
}
