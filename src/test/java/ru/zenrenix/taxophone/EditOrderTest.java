package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;

/**
 * Two active orders of a signed-in client (the company allows three): the start opens the orders list, each row
 * shows its address, state and approximate price, "New order" is offered, and a tap on a row opens that order's
 * status screen; with a third order "New order" is gone.
 */
public class EditOrderTest extends AppTest {

    @Test
    public void twoActiveOrdersOpenTheListAndARowOpensItsOrder() throws Exception {
        backend.setOption("use_multiple_orders", true);
        backend.setOption("max_active_orders_count", 3);
        String token = signIn("+7 900 111-22-33", 1, "city_taxi");
        placeOrder(token, "city_taxi", "Bauman St, 1", 55.7963, 49.1088);
        long second = placeOrder(token, "city_taxi", "Kremlin St, 18", 55.7920, 49.1220);
        backend.advanceOrder(second);
        app.launch();
        Activity screen = app.follow(10000);
        assertEquals(OrdersActivity.class, screen.getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().containsAll(
                java.util.Arrays.asList("Bauman St, 1", "Searching for a car", "Kremlin St, 18", "Arriving now")), 10000));
        assertTrue(app.visibleTexts().contains("New order")); // two of at most three: one more may be ordered
        // each row shows its price as approximate, by its tariff: Economy's 150 for a trip without a destination
        assertEquals(app.screen(), 2, app.visibleTexts().stream().filter("~150.00"::equals).count());

        // the row of the order a crew took opens that order's status screen
        app.endFinishedActivities(); // the list, once finished, stops polling its two orders as on a device
        assertTrue(app.tap("Kremlin St, 18"));
        assertEquals(SelectCrewActivity.class, app.follow(5000).getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Arriving now"), 10000));

        // a third order reaches the maximum: the next start's list offers no new one
        placeOrder(token, "city_taxi", "Pushkin St, 5", 55.7900, 49.1150);
        app.current().finish();
        app.launch();
        assertEquals(OrdersActivity.class, app.followTo(OrdersActivity.class, 20000).getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Kremlin St, 18"), 10000));
        assertFalse(app.visibleTexts().contains("New order"));
    }
}
