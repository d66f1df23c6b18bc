package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.view.activities.SpecialTransportBundleStatusActivity;

/**
 * A bundle of a client allowed special transport at the stand-in: the start opens its status screen, and the
 * vehicle taking its order shows and follows the driver's device on the map.
 */
public class SpecialTransportVehicleTest extends AppTest {

    @Before
    public void prepare() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void theVehicleTakingTheOrderShowsAndFollowsTheDriversDevice() throws Exception {
        String token = signIn("+7 900 111-22-33", 2, "volga_express");
        backend.placeBundle(token, "volga_express", "Kuibyshev Street, 100", 53.1959, 50.1002);
        app.launch();
        assertEquals(app.screen(), SpecialTransportBundleStatusActivity.class, app.follow(10000).getClass());
        SpecialTransportOrderManager manager = SpecialTransportOrderManager.getInstance();
        assertTrue(app.screen(), app.runUntil(() -> manager.getCurrentBundleOrders().size() == 1, 15000));

        // the driver takes the order: the nearest tow truck shows, and its mark on the map follows its device
        assertEquals("driver_assigned", backend.advanceOrder(manager.getCurrentBundleOrders().get(0).getId()));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("GAZelle Next tow truck, T707TT163, Artem V."), 15000));
        backend.moveCrew(7, 53.2001, 50.1031);
        assertTrue(app.screen(), app.runUntil(() -> AppDriver.mapPoints(app.current().getWindow().getDecorView()).contains("53.2001,50.1031"), 15000));
    }

}
