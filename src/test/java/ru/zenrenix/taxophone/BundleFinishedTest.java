package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SpecialTransportBundleStatusActivity;

/**
 * A client follows a bundle from the start on its status screen; the crews finish its work at the stand-in: the
 * screen says the bundle is finished and offers to close it, and its OK lets the bundle go, back to the main screen.
 */
public class BundleFinishedTest extends AppTest {

    @Before
    public void prepare() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void aFinishedBundleIsToldAndClosed() throws Exception {
        String token = signIn("+7 900 111-22-33", 2, "volga_express");
        long bundleId = backend.placeBundle(token, "volga_express", "Kuibyshev Street, 100", 53.1959, 50.1002);
        app.launch();
        assertEquals(app.screen(), SpecialTransportBundleStatusActivity.class, app.follow(10000).getClass());
        SpecialTransportOrderManager manager = SpecialTransportOrderManager.getInstance();
        assertTrue(app.screen(), app.runUntil(() -> manager.getCurrentBundleOrders().size() == 1, 15000));

        assertTrue(backend.finishBundle(bundleId));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("The bundle is finished"), 15000));
        assertTrue(app.screen(), app.visibleTexts().contains("Close bundle"));
        assertTrue(app.tap("OK"));
        assertEquals(app.screen(), MainActivity.class, app.follow(10000).getClass());
        assertTrue(app.screen(), manager.getCurrentBundle() == null);
    }
}
