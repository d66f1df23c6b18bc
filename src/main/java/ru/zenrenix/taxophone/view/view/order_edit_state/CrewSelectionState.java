package ru.zenrenix.taxophone.view.view.order_edit_state;

/**
 * Whether the client picks a crew from the available ones, the order searches for one itself, or
 * a created order is being edited.
 */
public enum CrewSelectionState {
    SELECTING_AVAILABLE_CREW,
    ORDER_AUTO_SEARCH,
    UPDATING_CREATED_ORDER_STATE
}
