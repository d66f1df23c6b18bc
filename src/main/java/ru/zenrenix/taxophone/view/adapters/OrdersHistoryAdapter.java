/*
 * Feeds order history into a RecyclerView in which each row is an OrdersHistoryAddressView built
 * in code rather than inflated from XML. The list starts as the one AppState returns when the
 * adapter is created and can be swapped with setOrders. Each bind hands one history item to the
 * row view, sets list display mode, refreshes the view and lets the base class attach the click
 * handler.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.core.state.AppState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;

public class OrdersHistoryAdapter extends BaseRecyclerAdapter<OrdersHistoryAdapter.AddressViewHolder> {

    /**
     * Taken from AppState when the adapter is constructed.
     */
    private List<OrdersHistoryItem> orders = AppState.getInstance().getOrdersHistory();

    @Override
    public void onBindViewHolder(
            @NonNull AddressViewHolder holder, @SuppressLint("RecyclerView") int position) {
        OrdersHistoryItem orderItem = orders.get(position);
        holder.bind(orderItem, position);
    }

    @NonNull
    @Override
    public AddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View itemView = new OrdersHistoryAddressView(context);
        // The row takes the full width, and its height follows its content.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(layoutParams);

        return new AddressViewHolder(itemView);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        setItemClickListener(listener);
    }

    /**
     * Replaces the list without notifying RecyclerView, so the caller must trigger a refresh
     * before the new items appear.
     */
    public void setOrders(List<OrdersHistoryItem> orders) {
        this.orders = orders;
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    class AddressViewHolder extends RecyclerView.ViewHolder {

        private final OrdersHistoryAddressView addressView;

        AddressViewHolder(View itemView) {
            super(itemView);
            addressView = (OrdersHistoryAddressView) itemView;
        }

        /**
         * A null item is skipped and the row stays as it was. refreshView runs last, after the
         * item and display type are set.
         */
        void bind(OrdersHistoryItem item, int position) {
            if (item != null) {
                addressView.setOrdersHistoryItem(item);
                addressView.setDisplayType(OrdersHistoryAddressView.DisplayType.LIST);
                addressView.refreshView();
                bindItemClick(addressView, position);
            }
        }
    }
}
