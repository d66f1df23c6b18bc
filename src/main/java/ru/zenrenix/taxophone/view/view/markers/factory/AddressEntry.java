package ru.zenrenix.taxophone.view.view.markers.factory;

import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;

/**
 * An address to mark on the map and its kind: 0 departure, 1 arrival, 2 intermediate stop, 3
 * arrival in the order history list, 4 arrival in the order history details.
 */
public class AddressEntry {

    public final AddressBeforeCreating address;

    public final int kind;

    public AddressEntry(AddressBeforeCreating address, int kind) {
        this.address = address;
        this.kind = kind;
    }
}
