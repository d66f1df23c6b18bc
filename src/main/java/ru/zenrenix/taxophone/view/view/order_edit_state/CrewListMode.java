package ru.zenrenix.taxophone.view.view.order_edit_state;

/**
 * How much of the crew list panel is shown: nothing but the tabs, the selected crew only, or the
 * whole list.
 */
public enum CrewListMode {
    FULLY_COLLAPSED,
    SINGLE_ITEM,
    FULLY_EXPANDED
}
