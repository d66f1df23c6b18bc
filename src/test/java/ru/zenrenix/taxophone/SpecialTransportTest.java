package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleDetails;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.view.activities.SpecialTransportBundleStatusActivity;

/**
 * Special transport from the start, for a client allowed it: a new bundle from the orders list, a work type,
 * a tow truck, the order sent; the bundle's status screen shows the stand-in's bundle and follows its order's
 * state as the driver moves it on; cancelling it asks first, then cancels its order at the stand-in.
 */
public class SpecialTransportTest extends AppTest {

    @Before
    public void prepare() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void orderABundleAndFollowIt() throws Exception {
        signIn("+7 900 111-22-33", 2, "volga_express");
        // on the main screen in Samara, a new bundle's request with the stand-in's work type, its hours and attribute
        app.toBundleRequest();
        assertTrue(app.tap("Next"));

        // a tow truck, swiped to in the vehicle types, is added, and the order is sent
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Add vehicle"), 5000));
        app.run(1000);
        assertTrue(app.screen(), app.swipeTo(2));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Tow truck"), 3000));
        assertTrue(app.tap("Add vehicle"));
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Create order"), 5000));
        assertEquals(app.screen(), SpecialTransportBundleStatusActivity.class, app.follow(10000).getClass());

        // the status screen shows the stand-in's bundle, its one order waiting, and no closing dialog
        SpecialTransportOrderManager manager = SpecialTransportOrderManager.getInstance();
        long bundleId = manager.getBundleId();
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Car towing, Order " + bundleId)
                && manager.getCurrentBundleOrders().size() == 1, 15000));
        assertNull(app.screen(), app.dialog());
        long orderId = manager.getCurrentBundleOrders().get(0).getId();

        // the driver takes the order: the screen follows the stand-in's state at its next poll
        assertEquals("driver_assigned", backend.advanceOrder(orderId));
        String assigned = BundleDetails.getStateText("driver_assigned");
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains(assigned), 15000));
        assertNull(app.screen(), app.dialog());

        // cancelling asks first; confirmed, the stand-in cancels the order and the screen lets the bundle go
        assertTrue(app.screen(), app.tap("Cancel bundle"));
        assertTrue(app.screen(), app.runUntil(() -> app.dialog() != null, 3000));
        assertTrue(app.screen(), app.tap("Yes"));
        assertTrue(app.screen(), app.runUntil(() -> manager.getCurrentBundle() == null, 10000));
        assertEquals("aborted", backend.advanceOrder(orderId));
    }
}
