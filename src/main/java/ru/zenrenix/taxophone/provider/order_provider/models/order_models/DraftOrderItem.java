package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.List;

import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;

/**
 * The cached order draft shown as the last row of the current orders list. It is listed like any
 * uncreated order.
 */
public class DraftOrderItem extends UncreatedOrder {

    public DraftOrderItem(AddressBeforeCreating departureRawAddress,
                          List<AddressBeforeCreating> intermediateRawStops,
                          AddressBeforeCreating arrivalRawAddress,
                          int carClassId) {
        super(departureRawAddress, intermediateRawStops, arrivalRawAddress, carClassId);
    }
}
