package ru.zenrenix.taxophone.view.view.order_edit_state;

/**
 * Which address of the order the user is working on: nothing yet, the departure (or its entrance
 * field), or the arrival.
 */
public enum AddressRole {
    NONE,
    DEPARTURE,
    DEPARTURE_ENTRANCE_IN_FOCUS,
    ARRIVAL
}
