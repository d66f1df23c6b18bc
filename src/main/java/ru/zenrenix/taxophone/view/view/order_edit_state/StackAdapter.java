package ru.zenrenix.taxophone.view.view.order_edit_state;

import android.view.View;

/**
 * Fills one inflated item view of a swipe stack with an item.
 */
public interface StackAdapter<Item> {

    void fillItemView(View itemView, Item item);
}
