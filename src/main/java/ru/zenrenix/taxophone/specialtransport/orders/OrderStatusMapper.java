/*
 * RxJava function that forwards a list of order status entries to
 * SpecialTransportOrderManager.onOrderStatusesLoaded and then returns the list unchanged. The
 * manager is updated before any downstream step sees the list.
 */
package ru.zenrenix.taxophone.specialtransport.orders;

import java.util.List;

public final class OrderStatusMapper implements io.reactivex.functions.Function {
    public final SpecialTransportOrderManager manager;

    public OrderStatusMapper(SpecialTransportOrderManager specialTransportOrderManager) {
        this.manager = specialTransportOrderManager;
    }

    @Override
    public final Object apply(Object o) {
        SpecialTransportOrderManager manager = this.manager;
        List orderStatusInfos = (List) o;
        manager.onOrderStatusesLoaded(orderStatusInfos);
        return orderStatusInfos;
    }
}
