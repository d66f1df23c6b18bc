package ru.zenrenix.taxophone.view.view.order_edit_state;

/**
 * The screen a payment options list is shown on: the main menu or the finish-order screen.
 */
public enum PaymentScreen {
    MAIN_SCREEN,
    FINISH_ORDER_SCREEN
}
