package ru.zenrenix.taxophone.core.order.data;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderChoice;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.utils.NumberUtils;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;

/**
 * Order helpers: the feedback choices of the current order, route comparison and the route kept
 * for a newly created order.
 */
public class OrderHelper {

    // The feedback choices a finished order offers.
    private static final int[] CHOICES = {
            R.string.finish_order_choice_0_good_msg,
            R.string.finish_order_choice_1_good_msg,
            R.string.finish_order_choice_2_good_msg,
            R.string.finish_order_choice_3_good_msg,
            R.string.finish_order_choice_0_bad_msg,
            R.string.finish_order_choice_1_bad_msg,
            R.string.finish_order_choice_2_bad_msg,
            R.string.finish_order_choice_3_bad_msg
    };

    private OrderHelper() {
    }

    /**
     * The choices already selected on the current order; empty without one.
     */
    public static List<OrderChoice> getSelectedChoices() {
        List<OrderChoice> selected = OrderManager.getInstance().getOrderServices();
        return selected != null ? new ArrayList<>(selected) : new ArrayList<>();
    }

    /**
     * The choices not yet selected on the current order.
     */
    public static List<OrderChoice> getAvailableChoices() {
        List<OrderChoice> selected = getSelectedChoices();
        List<OrderChoice> available = new ArrayList<>();
        for (int textRes : CHOICES) {
            OrderChoice choice = new OrderChoice(textRes);
            if (!selected.contains(choice)) {
                available.add(choice);
            }
        }
        return available;
    }

    /**
     * The same route: as many stops, each at the same place (coordinates rounded to six places).
     */
    public static boolean isSameRoute(Order first, Order second) {
        List<AddressAfterCreating> a = first.getStops();
        List<AddressAfterCreating> b = second.getStops();
        if (a == null || b == null) {
            return a == b;
        }
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            AddressAfterCreating left = a.get(i);
            AddressAfterCreating right = b.get(i);
            if (left == null || right == null) {
                if (left != right) {
                    return false;
                }
                continue;
            }
            if (NumberUtils.round(left.getLatitude(), 6) != NumberUtils.round(right.getLatitude(), 6)
                    || NumberUtils.round(left.getLongitude(), 6) != NumberUtils.round(right.getLongitude(), 6)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the draft's located addresses as the route of the order just created, until the
     * server sends the order's own route.
     */
    public static RouteCache buildRouteCache(OrderForCreatingResponse response, OrderDraft draft, RouteCache cache) {
        RouteCache result = cache != null ? cache : new RouteCache();
        if (response != null && response.isSuccess() && response.getOrderId() != null && draft != null) {
            List<MapPoint> points = new ArrayList<>();
            for (AddressBeforeCreating address : draft.getAddresses()) {
                if (address != null && address.hasCoordinates()) {
                    points.add(new MapPoint(address.getLatitude(), address.getLongitude()));
                }
            }
            result.put(response.getOrderId(), points.toArray(new MapPoint[0]));
        }
        return result;
    }
}
