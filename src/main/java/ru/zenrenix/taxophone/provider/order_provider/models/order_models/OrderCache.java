/*
 * Holds the app-wide set of known orders keyed by order id, plus which one is selected. A server
 * refresh goes through updateOrders, which rebuilds every Order from fresh state data. Single
 * orders enter through putOrder or selectOrder and leave through removeOrder. The selection is
 * stored only as an id, so getSelectedOrder resolves it against the current map on each call.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.core.time.models.Address;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;

// updateOrders перезаписывает текущий список с сохранением данных выбранного заказа
public class OrderCache {
    /**
     * Lazily created with double-checked locking; volatile lets the unsynchronized check see a
     * fully constructed cache.
     */
    private static volatile OrderCache instance;

    /**
     * Null means nothing is selected; the id can outlive its order, and getSelectedOrder then
     * returns null.
     */
    private Long selectedOrderId;
    private final LongSparseArray<Order> orders;

    public static OrderCache getInstance() {
        if (instance == null) {
            synchronized (OrderCache.class) {
                if (instance == null) {
                    instance = new OrderCache();
                }
            }
        }
        return instance;
    }

    private OrderCache() {
        orders = new LongSparseArray<>();
    }

    public void clearSelection() {
        selectedOrderId = null;
    }

    public Order getSelectedOrder() {
        if (selectedOrderId == null) {
            return null;
        }

        return orders.get(selectedOrderId);
    }

    /**
     * Copies the values into a new list in ascending id order, the order in which LongSparseArray
     * keeps its keys.
     */
    public List<Order> getAllOrders() {
        final List<Order> allOrders = new ArrayList<>();
        for (int i = 0; i < orders.size(); i++) {
            allOrders.add(orders.valueAt(i));
        }
        return allOrders;
    }

    public List<Order> getLockedOrders() {
        final List<Order> lockedOrders = new ArrayList<>();
        for (int i = 0; i < orders.size(); i++) {
            Order order = orders.valueAt(i);
            if (order != null && order.isLockedState()) {
                lockedOrders.add(order);
            }
        }
        return lockedOrders;
    }

    public void removeOrder(Order removedOrder) {
        if (removedOrder == null) {
            return;
        }

        long orderId = removedOrder.getOrderId();

        // Clears the selection only when it points at the removed order.
        if (selectedOrderId != null && selectedOrderId == orderId) {
            selectedOrderId = null;
        }

        orders.remove(orderId);
    }

    public void updateOrders(List<OrderStateData> newOrdersStates) {
        Order selectedOrder = getSelectedOrder();
        // -1 marks "no selected order"; the selected order's app-side values are read here, before
        // clear() discards the old instance.
        long selectedOrderId = -1;
        Address priceInformation = null;
        List<Integer> crewIds = null;
        Location currentLocation = null;
        MapPoint options[] = null;
        Location destinationLocation = null;
        if (selectedOrder != null) {
            selectedOrderId = getSelectedOrder().getOrderId();
            priceInformation = getSelectedOrder().getPriceInfo();
            currentLocation = getSelectedOrder().getCurrentLocation();
            crewIds = getSelectedOrder().getCrewIds();
            options = getSelectedOrder().getOptions();
            destinationLocation = getSelectedOrder().getDestinationLocation();
        }

        orders.clear();
        for (OrderStateData orderStateData : newOrdersStates) {
            Order newOrder = new Order(orderStateData);
            // Only the order matching the old selection gets the saved calculation, locations,
            // options and non-empty crew ids; every other order keeps what the state data gave it.
            if (selectedOrderId != -1 && newOrder.getOrderId() == selectedOrderId) {
                newOrder.setCalculation(priceInformation);
                newOrder.setCurrentLocation(currentLocation);
                newOrder.setDestinationLocation(destinationLocation);
                if (crewIds != null && !crewIds.isEmpty()) {
                    newOrder.setCrewIds(crewIds);
                }
                newOrder.setOptions(options);
            }

            // The old selected instance, from before the clear, is passed for every new order, so
            // the check sees the previous selection even though it is no longer in the map.
            newOrder.setEditable(OrderManager.getInstance().isOrderEditable(selectedOrder, newOrder));
            orders.put(newOrder.getOrderId(), newOrder);
        }
    }

    public void putOrder(Order newOrder) {
        orders.put(newOrder.getOrderId(), newOrder);
    }

    /**
     * Selecting an unknown id stores a bare Order holding only that id, so getSelectedOrder
     * returns non-null right after this call.
     */
    public void selectOrder(long orderId) {
        this.selectedOrderId = orderId;
        Order selectedOrder = getSelectedOrder();
        if (selectedOrder == null) {
            selectedOrder = new Order();
            selectedOrder.setOrderId(orderId);
            putOrder(selectedOrder);
        }
    }
}
