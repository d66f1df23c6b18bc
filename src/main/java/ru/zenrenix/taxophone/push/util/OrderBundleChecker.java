/*
 * Decides whether an order belongs to a still-running special-transport bundle by finding the
 * bundle in SpecialTransportOrderManager's map and checking the bundle's other orders.
 */
package ru.zenrenix.taxophone.push.util;

import android.text.TextUtils;

import java.util.AbstractMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleDetails;

public class OrderBundleChecker {
    /**
     * True only when the bundle exists and holds an unfinished order other than orderId. For
     * example, with bundle 7 holding order 10 finished and order 11 open, checking 10 gives true
     * and checking 11 gives false. Empty ids, an unknown bundle, or null or empty details give
     * false.
     */
    public static boolean isOrderInBundle(String bundleOrderId, String orderId) {
        if (TextUtils.isEmpty(bundleOrderId) || TextUtils.isEmpty(orderId)) {
            return false;
        }

        boolean orderInBundle = false;

        try {
            long bundleId = Long.parseLong(bundleOrderId);
            long clientOrderId = Long.parseLong(orderId);

            // The map is keyed by bundle objects rather than ids, so the bundle must be found by
            // scanning the keys for a matching id before its details can be fetched.
            ConcurrentHashMap<OrderBundle, List<BundleDetails>> bundleOrderMap = SpecialTransportOrderManager.getInstance().getBundleOrderMap();

            if (bundleOrderMap != null) {
                OrderBundle bundleOrder = null;
                Set<OrderBundle> orderBundles = ((AbstractMap<OrderBundle, List<BundleDetails>>) bundleOrderMap).keySet();

                for (OrderBundle orderBundle : orderBundles) {
                    if (orderBundle != null && orderBundle.getId() == bundleId) {
                        bundleOrder = orderBundle;
                        break;
                    }
                }

                if (bundleOrder != null){
                    List<BundleDetails> bundleDetails = bundleOrderMap.get(bundleOrder);

                    if (bundleDetails != null) {
                        for (BundleDetails details : bundleDetails) {
                            // Stops at the first unfinished order of the bundle other than this one
                            if (details != null && details.getOrderId() != clientOrderId && !details.isFinished()) {
                                orderInBundle = true;
                                break;
                            }
                        }
                    }
                }
            }

        } catch (NumberFormatException e) {
            // A non-numeric id is logged, and the result stays false.
            Logger.getInstance().logException(e);
        }

        return orderInBundle;
    }
}
