package ru.zenrenix.taxophone.view.view.order_edit_state;

/**
 * Initialisation of the map camera: the first pass only places the camera, later passes position
 * it for the markers shown.
 */
public enum InitiatingState {
    FIRST_INITIATING,
    AFTER_FIRST_INITIATING
}
