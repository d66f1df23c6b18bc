package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import standin.BackendStandIn;

/** The pickup on the main screen: from the pin's point by the geocoder, then by a typed search and a pick. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    private BackendStandIn backend;
    private final AppDriver app = new AppDriver();

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStandIn();
        backend.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void thePinGetsItsAddressAndASearchPicksAnother() throws Exception {
        Activity start = app.launch();
        // the device's GPS gets a fix in Kazan's centre
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7963);
        here.setLongitude(49.1088);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) start.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        app.follow(5000);
        assertTrue(app.tap("Kazan"));
        app.follow(5000);
        assertTrue(app.tap("City Taxi Ltd"));
        app.run(300);
        assertTrue(app.tap("Continue"));
        app.follow(5000);
        assertTrue(app.tap("Continue"));
        assertEquals(MainActivity.class, app.follow(10000).getClass());

        // the pin stands on the device's place and gets the nearest address of the geocoder
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Kremlyovskaya Street, 2"), 10000));

        // typing part of a street lists the matching addresses; picking one makes it the pickup
        assertTrue(app.tap("Kremlyovskaya Street, 2"));
        EditText search = findEdit(app.current().getWindow().getDecorView());
        search.setText("Bauman");
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Bauman Street, 58"), 10000));
        assertTrue(app.tap("Bauman Street, 19"));
        assertTrue(app.screen(), app.runUntil(() -> !app.visibleTexts().contains("Bauman Street, 58"), 5000));
        assertTrue(app.screen(), app.visibleTexts().contains("Bauman Street, 19"));
        assertEquals(55.7887, OrderManager.getInstance().getOrderDraft().getDepartureAddress().getLatitude(), 1e-6);
    }

    private static EditText findEdit(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
