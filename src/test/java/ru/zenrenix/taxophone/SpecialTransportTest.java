package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleDetails;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.view.activities.SpecialTransportBundleStatusActivity;
import standin.BackendStandIn;

/**
 * Special transport from the start, for a client allowed it: a new bundle from the orders list, a work type,
 * a tow truck, the order sent; the bundle's status screen shows the stand-in's bundle and follows its order's
 * state as the driver moves it on; cancelling it asks first, then cancels its order at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialTransportTest {

    private BackendStandIn backend;
    private final AppDriver app = new AppDriver();

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStandIn();
        backend.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void orderABundleAndFollowIt() throws Exception {
        PreferenceStore.putString("AuthToken", backend.signedIn("+7 900 111-22-33"));
        PreferenceStore.putInt("selected_vtm_crew_id", 2);
        PreferenceStore.putString("selected_vtm_section", "volga_express");
        Activity start = app.launch();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.1959);
        here.setLongitude(50.1002);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) start.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        app.follow(10000);
        assertTrue(app.screen(), app.tap("I accept the privacy policy"));
        Activity main = app.follow(10000);

        // the orders list's bundles tab starts a new bundle on the main screen, at the pin's address
        main.findViewById(R.id.orders_clickable).performClick();
        app.follow(5000);
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Bundles"), 5000));
        assertTrue(app.tap("New bundle"));
        app.follow(5000);
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Kuibyshev Street, 100"), 10000));
        assertTrue(app.tap("Next"));

        // the request: the work type from the stand-in's services, its default hours and attribute
        assertTrue(app.screen(), app.runUntil(() -> app.tapButton("Choose the work type"), 5000));
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Car towing"), 5000));
        assertTrue(app.tap("Done"));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("2 h")
                && app.visibleTexts().contains("Load, t - 2"), 5000));
        assertTrue(app.tap("Next"));

        // a tow truck, swiped to in the vehicle types, is added, and the order is sent
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Add vehicle"), 5000));
        app.run(1000);
        assertTrue(app.screen(), swipeTo(app.current().getWindow().getDecorView(), 2));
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

    /** Swipes the vehicle types' pager to the page, as the user's finger does. */
    private static boolean swipeTo(View view, int page) {
        if (view instanceof ViewPager && view.isShown()) {
            ((ViewPager) view).setCurrentItem(page);
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (swipeTo(((ViewGroup) view).getChildAt(i), page)) {
                    return true;
                }
            }
        }
        return false;
    }
}
