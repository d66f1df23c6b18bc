package ru.zenrenix.taxophone.core.specialtransport.data;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleDetails;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderParams;

/**
 * Bookkeeping of SpecialTransportOrderManager's map of bundles to their orders.
 */
public class OrderBundleHelper {

    public static OrderBundle findBundle(long bundleId, ConcurrentHashMap<OrderBundle, List<BundleDetails>> bundles) {
        for (OrderBundle bundle : bundles.keySet()) {
            if (bundle.getId() == bundleId) {
                return bundle;
            }
        }
        return null;
    }

    /**
     * Stores the orders under the bundle with the given id; nothing is stored for an unknown id.
     */
    public static void putBundleOrders(List<BundleDetails> orders, ConcurrentHashMap<OrderBundle, List<BundleDetails>> bundles,
                                       long bundleId) {
        OrderBundle bundle = findBundle(bundleId, bundles);
        if (bundle != null && orders != null) {
            bundles.put(bundle, orders);
        }
    }

    /**
     * A new map keyed by the fresh bundles (their data may have changed), keeping the orders known
     * for each. Bundles no longer listed are dropped.
     */
    public static ConcurrentHashMap<OrderBundle, List<BundleDetails>> mergeBundles(List<OrderBundle> bundles,
                                                                             ConcurrentHashMap<OrderBundle, List<BundleDetails>> known) {
        ConcurrentHashMap<OrderBundle, List<BundleDetails>> merged = new ConcurrentHashMap<>();
        if (bundles != null) {
            for (OrderBundle bundle : bundles) {
                List<BundleDetails> orders = known.get(bundle);
                merged.put(bundle, orders != null ? orders : new ArrayList<>());
            }
        }
        return merged;
    }

    /**
     * The order of the current bundle with the selected order's id, or null when it is gone.
     */
    public static BundleDetails findSelectedOrder(ConcurrentHashMap<OrderBundle, List<BundleDetails>> bundles,
                                                  OrderBundle currentBundle, BundleDetails selected) {
        if (currentBundle == null || selected == null) {
            return null;
        }
        List<BundleDetails> orders = bundles.get(currentBundle);
        if (orders != null) {
            for (BundleDetails order : orders) {
                if (order != null && order.getId() == selected.getId()) {
                    return order;
                }
            }
        }
        return null;
    }

    /**
     * Drops the durations chosen for the services.
     */
    public static void resetServices(List<OrderParams> services) {
        if (services != null) {
            for (OrderParams service : services) {
                if (service != null) {
                    service.setDuration(0);
                }
            }
        }
    }

    public static CrewType findCrewType(int crewTypeId) {
        return CrewManager.getInstance().getCrewType(crewTypeId);
    }

    /**
     * A fetched request is passed on (as changed params) only when the backend changed the draft's start time or
     * the chosen service's time zone.
     */
    public static boolean canSaveOrder(OrderDetails order, OrderDraft draft, OrderParams selectedService) {
        return order != null && draft != null && selectedService != null && (order.getOffset() != selectedService.getTimeZone()
                || draft.getDate() != null && !SpecialTransportApi.formatTime(draft.getDate()).equals(order.getTimeString()));
    }
}
