/*
 * Checks whether a numeric order id string matches one of OrderManager's active orders, where an
 * active order has a positive id and a non-empty state.
 */
package ru.zenrenix.taxophone.view.activities.base;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.view.activities.load.SplashActivity;

public abstract class OrderIdBaseActivity extends SplashActivity {
	//** Возвращает истину, если среди активных заказов есть заказ с таким идентификатором. */
	protected boolean containsOrderWithId(String externalOrderId) {
		if ((externalOrderId == null) || externalOrderId.isEmpty()) {
			return false;
		}

		// -1 remains when parsing fails, so non-numeric text such as "abc" is logged and, like any
		// negative number, yields false.
		long orderId = -1;
		try {
			orderId = Long.parseLong(externalOrderId);
		}
		catch (NumberFormatException e) {
			Logger.getInstance().logException(e);
		}

		if (orderId < 0) {
			return false;
		}

		List<Order> orders = OrderManager.getInstance().getOrders();
		List<Order> activeOrders = new ArrayList<>();
		// Example: an order with id 42 but an empty state is left out, so "42" does not match it;
		// getOrders must not return null.
		for (Order order : orders) {
			if ( (order != null) &&
				 (order.getOrderId() > 0) &&
				 (order.getState() != null) &&
				 !order.getState().isEmpty() ) {
				activeOrders.add(order);
			}
		}

		for (Order activeOrder : activeOrders) {
			if ((activeOrder != null) && (activeOrder.getOrderId() == orderId)) {
				return true;
			}
		}

		return false;
	}
}
