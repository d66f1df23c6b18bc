package ru.zenrenix.taxophone.core.addresses;

import io.reactivex.Single;

import ru.zenrenix.taxophone.core.time.DateFormatter;
import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderInfo;

/**
 * Finds the time zone of the place an order was done at, so its times can be shown in that zone.
 */
public class AddressesService {

    private static AddressesService instance;

    public static synchronized AddressesService getInstance() {
        if (instance == null) {
            instance = new AddressesService();
        }
        return instance;
    }

    /**
     * The order's own zone, or the current one when the order has none.
     */
    public Single<Address> loadAddress(OrderInfo order) {
        return Single.fromCallable(() -> order.getTariff() != null
                ? order.getTariff()
                : DateFormatter.getInstance().getCurrentAddress());
    }
}
