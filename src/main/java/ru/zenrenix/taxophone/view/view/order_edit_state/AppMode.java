package ru.zenrenix.taxophone.view.view.order_edit_state;

/**
 * The mode the main menu works in: fast ordering, the full menu (middle or final screen) or
 * special transport.
 */
public enum AppMode {
    APP_IN_UNSPECIFIED_MODE,
    APP_IN_FAST_MODE,
    APP_IN_FULL_MODE_MIDDLE_SCREEN,
    APP_IN_FULL_MODE_FINAL_SCREEN,
    APP_IN_SPECIAL_TRANSPORT_MODE
}
