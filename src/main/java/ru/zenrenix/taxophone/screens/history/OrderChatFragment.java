/*
 * Shows the read-only chat of a past order in a ChatView built in code. The caller sets the order
 * and the listener before the fragment resumes. Each onResume pushes them into the view and asks
 * the listener for the history, and onPause drops the view's subscriptions.
 */
package ru.zenrenix.taxophone.screens.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.core.state.AppState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.ui.fragment.DefaultFragment;
import ru.zenrenix.taxophone.view.view.ViewDisplay;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

/**
 * The chat of a past order, read only.
 */
public class OrderChatFragment extends DefaultFragment {
    private ChatView chatView;
    private OrdersHistoryItem orderItem;
    private ChatView.ChatListener chatListener;

    public void setOrderItem(OrdersHistoryItem orderItem) {
        this.orderItem = orderItem;
    }

    public void setChatListener(ChatView.ChatListener chatListener) {
        this.chatListener = chatListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chatView = new ChatView(inflater.getContext());
        return chatView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (orderItem != null) {
            // The history chat is loaded for the selected past order.
            AppState.getInstance().setSelectedItem(orderItem);
        }
        // Without an order item, the view gets a null history item and null crew info, and
        // AppState keeps its previous selection.
        chatView.setListener(chatListener);
        chatView.setWorkMode(ChatView.WorkMode.HISTORY);
        chatView.setHistoryItem(orderItem);
        chatView.setCrewInfo(orderItem != null ? orderItem.getAssignedCrew() : null);
        chatView.setDisplayState(ViewDisplay.DisplayState.VISIBLE);
        // The history is asked for only after the view is in history mode with its order and
        // listener set. Refresh comes last so it sees every value set above.
        if (chatListener != null) {
            chatListener.onHistoryRequested();
        }
        chatView.refresh();
    }

    @Override
    public void onPause() {
        chatView.clearSubscriptions();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Dropping the reference lets the view be freed; onCreateView builds a new one if the
        // fragment is shown again.
        chatView = null;
        super.onDestroyView();
    }
}
