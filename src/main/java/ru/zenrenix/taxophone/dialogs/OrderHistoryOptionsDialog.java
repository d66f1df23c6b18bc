/*
 * Shows a list of eight actions for one past order and forwards the tapped one, with the order, to
 * the detail listener. The row index from setItems is the only link between a label and its
 * handler. onOptionSelected therefore maps indexes 0 to 7 in the same order as the options array.
 * The item and the listener must both be set before a tap; if either is null, a tap only closes
 * the list.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.orderhistory.OrderHistoryDetailFragment;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * What can be done with a past order: order it again there or back, use its pickup or destination
 * for a new order, see its route or chat, refresh or delete it. The choice goes to the listener.
 */
public class OrderHistoryOptionsDialog extends DialogFragment {
    private OrdersHistoryItem historyItem;
    private OrderHistoryDetailFragment.DetailListener listener;

    public void setHistoryItem(OrdersHistoryItem historyItem) {
        this.historyItem = historyItem;
    }

    public void setListener(OrderHistoryDetailFragment.DetailListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Order matters: each position here is the index passed to onOptionSelected, so inserting
        // or reordering an entry shifts every later case in the switch.
        String[] options = {
                getString(R.string.order_history_repeat_order),
                getString(R.string.order_history_reverse_order),
                getString(R.string.order_history_use_departure),
                getString(R.string.order_history_use_arrival),
                getString(R.string.order_history_view_track),
                getString(R.string.order_history_view_chat),
                getString(R.string.order_history_refresh),
                getString(R.string.order_history_delete_order)
        };
        // Cancel has no handler, so it reaches no listener method and only closes the list.
        return new AlertDialog.Builder(requireActivity())
                .setItems(options, (dialog, which) -> onOptionSelected(which))
                .setNegativeButton(R.string.app_cancel, null)
                .create();
    }

    private void onOptionSelected(int option) {
        // Guards against fields that were never set. The list still closes, since AlertDialog
        // dismisses itself after an item tap.
        if (listener == null || historyItem == null) {
            return;
        }
        switch (option) {
            case 0:
                listener.onRepeatOrder(historyItem);
                break;
            case 1:
                listener.onCopyOrder(historyItem);
                break;
            case 2:
                listener.onShareOrder(historyItem);
                break;
            case 3:
                listener.onDetailsShown(historyItem);
                break;
            case 4:
                listener.onMapTapped(historyItem);
                break;
            case 5:
                listener.onRateOrder(historyItem);
                break;
            case 6:
                listener.onRefresh(historyItem);
                break;
            case 7:
                listener.onCancelOrder(historyItem);
                break;
            // Any index outside 0 to 7 is ignored.
            default:
                break;
        }
    }
}
