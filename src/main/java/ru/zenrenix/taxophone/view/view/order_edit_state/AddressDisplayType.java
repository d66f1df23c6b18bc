package ru.zenrenix.taxophone.view.view.order_edit_state;

/**
 * How an address row or the address editor shows its address: as departure, stop, arrival or
 * favourite.
 */
public enum AddressDisplayType {
    DEPARTURE,
    STOP,
    ARRIVAL,
    FAVORITE
}
