package ru.zenrenix.taxophone.view.view.order_edit_state;

/**
 * What a cancel stops: the automatic crew search, the check of the chosen crew's availability, or
 * an order that already has its crew.
 */
public enum CancelState {
    AUTO_SEARCH_CANCELED,
    CHECKING_CREW_AVAILABILITY_CANCELED,
    ORDER_CANCELED
}
