/*
 * RxJava function that gives a list of service entries to
 * SpecialTransportOrderManager.onServicesLoaded first and then returns the same list unchanged for
 * downstream steps.
 */
package ru.zenrenix.taxophone.specialtransport.orders;

import java.util.List;

public final class ServicesMapper implements io.reactivex.functions.Function {
    public final SpecialTransportOrderManager manager;

    public ServicesMapper(SpecialTransportOrderManager specialTransportOrderManager) {
        this.manager = specialTransportOrderManager;
    }

    @Override
    public final Object apply(Object o) {
        SpecialTransportOrderManager manager = this.manager;
        List serviceInfos = (List) o;
        manager.onServicesLoaded(serviceInfos);
        return serviceInfos;
    }
}
