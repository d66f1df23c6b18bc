/*
 * Lists two text scale levels, normal and increased.
 */
package ru.zenrenix.taxophone.view.view.order_edit_state;

public enum TextScale {
    NORMAL,
    INCREASED
}
