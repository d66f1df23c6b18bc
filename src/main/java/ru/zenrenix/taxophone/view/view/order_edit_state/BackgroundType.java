package ru.zenrenix.taxophone.view.view.order_edit_state;

/**
 * Background of the top bar and of its back button: the accent colour, white, the secondary
 * accent colour, or dark and transparent over the map.
 */
public enum BackgroundType {
    ACCENT,
    WHITE,
    SECONDARY_ACCENT,
    DARK_TRANSPARENT
}
