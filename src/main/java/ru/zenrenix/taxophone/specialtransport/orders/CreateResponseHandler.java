/*
 * RxJava function that casts its input to CreateOrderBundleResponse, passes it to
 * SpecialTransportOrderManager.onBundleCreated and returns the same response. Downstream steps
 * therefore receive the response only after the manager has handled it.
 */
package ru.zenrenix.taxophone.specialtransport.orders;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;

public final class CreateResponseHandler implements io.reactivex.functions.Function {
    public final SpecialTransportOrderManager manager;

    public CreateResponseHandler(SpecialTransportOrderManager specialTransportOrderManager) {
        this.manager = specialTransportOrderManager;
    }

    @Override
    public final Object apply(Object o) {
        SpecialTransportOrderManager manager = this.manager;
        CreateOrderBundleResponse createOrderBundleResponse = (CreateOrderBundleResponse) o;
        manager.onBundleCreated(createOrderBundleResponse);
        return createOrderBundleResponse;
    }
}
