/*
 * RxJava function that hands each emitted order list to
 * SpecialTransportOrderManager.onOrdersLoaded and then returns the same list, so a map step can
 * update the manager as a side effect.
 */
package ru.zenrenix.taxophone.specialtransport.orders;

import java.util.List;

public final class BundleOrdersMapper implements io.reactivex.functions.Function {
    public final SpecialTransportOrderManager manager;

    public BundleOrdersMapper(SpecialTransportOrderManager specialTransportOrderManager) {
        this.manager = specialTransportOrderManager;
    }

    @Override
    public final Object apply(Object o) {
        SpecialTransportOrderManager manager = this.manager;
        List orders = (List) o;
        manager.onOrdersLoaded(orders);
        return orders;
    }
}
