package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.core.order.data.storage.OrderIdStorage;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import standin.BackendStandIn;

/**
 * Two active orders of a signed-in client (the company allows three): the start opens the orders list, each row
 * shows its address and state, "New order" is offered, and a tap on a row opens that order's status screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EditOrderTest {

    private BackendStandIn backend;
    private final AppDriver app = new AppDriver();

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStandIn();
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void twoActiveOrdersOpenTheListAndARowOpensItsOrder() throws Exception {
        backend.setOption("use_multiple_orders", true);
        backend.setOption("max_active_orders_count", 3);
        String token = backend.signedIn("+7 900 111-22-33");
        PreferenceStore.putString("AuthToken", token);
        PreferenceStore.putInt("selected_vtm_crew_id", 1);
        PreferenceStore.putString("selected_vtm_section", "city_taxi");
        long first = backend.placeOrder(token, "city_taxi", "Bauman St, 1", 55.7963, 49.1088);
        long second = backend.placeOrder(token, "city_taxi", "Kremlin St, 18", 55.7920, 49.1220);
        OrderIdStorage.addOrderId(first); // as the app keeps the ids of the orders it created
        OrderIdStorage.addOrderId(second);
        backend.advanceOrder(second);
        app.launch();
        Activity screen = app.follow(10000);
        assertEquals(OrdersActivity.class, screen.getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().containsAll(
                java.util.Arrays.asList("Bauman St, 1", "Searching for a car", "Kremlin St, 18", "Arriving now")), 10000));
        assertTrue(app.visibleTexts().contains("New order")); // two of at most three: one more may be ordered

        // the row of the order a crew took opens that order's status screen
        assertTrue(app.tap("Kremlin St, 18"));
        assertEquals(SelectCrewActivity.class, app.follow(5000).getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Arriving now"), 10000));
    }
}
