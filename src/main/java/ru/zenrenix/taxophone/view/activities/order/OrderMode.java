/*
 * Lists the three modes an order screen can run in.
 */
package ru.zenrenix.taxophone.view.activities.order;

public enum OrderMode {
    CREATING_NEW_ORDER,
    RESTORING_EXISTING_ORDER,
    CREATING_NEW_ORDER_AUTO_SEARCH
}
