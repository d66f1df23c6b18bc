package ru.zenrenix.taxophone.view.view;

/**
 * Holder of the display state shared by the panels of the order screen.
 */
public final class ViewDisplay {

    private ViewDisplay() {
    }

    public enum DisplayState {
        HIDDEN,
        VISIBLE
    }
}
