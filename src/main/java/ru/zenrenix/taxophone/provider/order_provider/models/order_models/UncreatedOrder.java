package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;

/**
 * An order that has no server id yet: its addresses as the client entered them and the chosen
 * tariff. The id is always 0.
 */
public class UncreatedOrder implements OrderItem {
    private final AddressBeforeCreating departureRawAddress;
    private final List<AddressBeforeCreating> intermediateRawStops;
    private final AddressBeforeCreating arrivalRawAddress;
    private final int carClassId;

    /**
     * A null stop list is kept as an empty one.
     */
    public UncreatedOrder(AddressBeforeCreating departureRawAddress,
                          List<AddressBeforeCreating> intermediateRawStops,
                          AddressBeforeCreating arrivalRawAddress,
                          int carClassId) {
        this.departureRawAddress = departureRawAddress;
        this.intermediateRawStops = intermediateRawStops != null ? intermediateRawStops : new ArrayList<>();
        this.arrivalRawAddress = arrivalRawAddress;
        this.carClassId = carClassId;
    }

    public AddressBeforeCreating getDepartureRawAddress() {
        return departureRawAddress;
    }

    public List<AddressBeforeCreating> getIntermediateRawStops() {
        return intermediateRawStops;
    }

    public AddressBeforeCreating getArrivalRawAddress() {
        return arrivalRawAddress;
    }

    public int getCarClassId() {
        return carClassId;
    }

    @Override
    public ItemType getType() {
        return ItemType.UNCREATED;
    }

    @Override
    public long getOrderId() {
        return 0;
    }
}
