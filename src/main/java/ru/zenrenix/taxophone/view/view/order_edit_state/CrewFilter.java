package ru.zenrenix.taxophone.view.view.order_edit_state;

/**
 * Tabs of the crew selection list: the nearest crews, the best rated ones and the favourites.
 */
public enum CrewFilter {
    NEAREST,
    MOST_RATED,
    FAVOURITE
}
