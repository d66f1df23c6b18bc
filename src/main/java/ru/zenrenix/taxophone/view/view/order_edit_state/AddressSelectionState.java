package ru.zenrenix.taxophone.view.view.order_edit_state;

/**
 * Which of the two addresses the address panel is selecting.
 */
public enum AddressSelectionState {
    SELECTING_DEPARTURE_ADDRESS,
    SELECTING_ARRIVAL_ADDRESS
}
