package ru.zenrenix.taxophone.view.view.order_edit_state;

/**
 * What the map shows: each screen state has its own set of markers and its own camera rule.
 */
public enum MarkersDisplayType {
    /** Crews around the pin before an order is started. */
    PRE_SCREEN_CREWS,
    /** Crews and the chosen addresses on the main screen. */
    MAIN_SCREEN_CREWS,
    /** Crew search after the order is created. */
    RIPPLE_ANIMATION,
    /** Departure address with the crews that can take the order. */
    DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS,
    ORDERED_CREW_AND_DEPARTURE_ADDRESS,
    ORDERED_CREW_AND_ARRIVAL_ADDRESS,
    /** Special transport: work address and the assigned machines. */
    WORK_ADDRESS_WITH_ASSIGNED_TECH,
    SPECIAL_TRANSPORT_HISTORY,
    CHAT,
    /** Editing the addresses of a created order. */
    ORDER_EDIT,
    DRIVER_LOCATION,
    ORDERS_HISTORY,
    ORDERS_HISTORY_DETAIL
}
