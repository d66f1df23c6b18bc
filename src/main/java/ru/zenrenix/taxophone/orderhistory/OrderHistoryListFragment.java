/*
 * Shows the order history as a vertical list whose adapter lives as long as the fragment, not its
 * view. A tap resets the current order in OrderManager, looks up the item by position in
 * OrdersHistoryManager's list and passes it to the ListListener. The host fills the adapter
 * through getAdapter, and setListener creates the adapter early so it exists before the view does.
 */
package ru.zenrenix.taxophone.orderhistory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.history.OrdersHistoryManager;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.ui.fragment.DefaultFragment;
import ru.zenrenix.taxophone.view.adapters.ItemDecorations;
import ru.zenrenix.taxophone.view.adapters.OrdersHistoryAdapter;

public class OrderHistoryListFragment extends DefaultFragment
{
    private RecyclerView historyRecycler;
    private ListListener listener;
    private OrdersHistoryAdapter adapter;

    /**
     * Carries every detail action callback, so one host can implement both listeners, and adds a
     * resume notification.
     */
    public interface ListListener extends
        OrderHistoryDetailFragment.DetailActions {
        void onListResumed();
    }


    public void setListener(ListListener listener) {
        this.listener = listener;

        // Creating the adapter here lets the host call getAdapter before the view exists.
        this.ensureAdapter();
    }

    public OrdersHistoryAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Creates the adapter at most once; both setListener and setupRecycler call it, so whichever
     * runs first creates it.
     */
    private void ensureAdapter() {
        if(adapter == null) {
            adapter = new OrdersHistoryAdapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_order_history_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        historyRecycler = view.findViewById(R.id.history_recycler);
        setupRecycler();
    }

    private void setupRecycler()
    {
        this.ensureAdapter();
        adapter.setOnItemClickListener((position) -> onItemClicked(position));
        historyRecycler.setAdapter(adapter);
        historyRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // Both spacing values use the small margin; the decoration is added only when a context is
        // available for the resources lookup.
        if (getContext() != null) {
            int margin = (int) getResources().getDimension(R.dimen.small_margin);
            ItemDecorations.SpacingItemDecoration itemDecoration = new ItemDecorations.SpacingItemDecoration(margin, margin);
            historyRecycler.addItemDecoration(itemDecoration);
        }
    }

    private void onItemClicked(int position)
    {
        // The current order is reset on every tap, even when the lookup then finds nothing. The
        // position indexes the manager's list, so the adapter has to show the items in that same
        // order.
        OrderManager.getInstance().resetOrder();
        List<OrdersHistoryItem> historyItems = OrdersHistoryManager.getInstance().getItems();
        if(historyItems != null) {
            if (!historyItems.isEmpty()) {
                OrdersHistoryItem item = historyItems.get(position);
                if (item != null){
                    if(listener != null) {
                        listener.onHistoryItemSelected(item);
                    }
                }
            }
        }
    }

    /**
     * The recycler is detached from the adapter and its reference cleared; the adapter is kept.
     */
    @Override
    public void onDestroyView()
    {
        if (historyRecycler != null) {
            historyRecycler.setAdapter(null);
        }
        super.onDestroyView();
        historyRecycler = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (listener != null) {
            listener.onListResumed();
        }
    }
}
