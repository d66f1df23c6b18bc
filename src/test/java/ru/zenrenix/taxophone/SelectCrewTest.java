package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;

import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;

/**
 * An order a signed-in client placed: from the start its screen lists the crews near the pickup with their rating;
 * the crew confirmed takes it, the status and the car on the map follow the driver, "Coming out" reaches the
 * backend, and cancelling with a reason cancels it there and goes back to the main screen with its address rows.
 */
public class SelectCrewTest extends AppTest {

    @Test
    public void pickACrewWatchTheStatusAndCancel() throws Exception {
        String token = signIn("+7 900 111-22-33", 1, "city_taxi");
        long orderId = placeOrder(token, "city_taxi", "Bauman St, 1", 55.7963, 49.1088);
        app.launch();
        Activity screen = app.follow(10000);
        assertEquals(SelectCrewActivity.class, screen.getClass());

        // City Taxi's free Economy crew near the pickup, with its rating; picked and confirmed
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().containsAll(
                Arrays.asList("Ivan K.", "Skoda Octavia, white", "A101AA116", "★ 4.8")), 10000));
        assertTrue(app.tapButton("Ivan K."));
        View confirm = screen.findViewById(R.id.confirm_button);
        assertTrue(app.screen(), app.runUntil(confirm::isShown, 3000));
        app.touch(confirm.findViewById(R.id.order_button_clickable_back));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Cancel order"), 5000));

        // the driver takes the order and drives up: the status follows
        assertEquals("crew_assigned", backend.advanceOrder(orderId));
        assertEquals(1, backend.order(orderId).get("crew_id").getAsInt());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Arriving now"), 20000));
        backend.moveCrew(1, 55.7975, 49.1075); // and the car on the map follows the driver's device
        assertTrue(app.runUntil(() -> AppDriver.mapPoints(screen.getWindow().getDecorView()).contains("55.7975,49.1075"), 20000));
        assertEquals("crew_at_place", backend.advanceOrder(orderId));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("The car is waiting for you"), 20000));

        assertTrue(app.tapButton("Coming out"));
        assertTrue(app.runUntil(() -> backend.orderUpdates(orderId).toString().contains("Coming out"), 15000));

        // cancelled with a reason: cancelled at the backend, and back to the main screen
        assertTrue(app.tapButton("Cancel order"));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Reason for cancelling"), 5000));
        assertTrue(app.screen(), app.runUntil(() -> app.tap("My plans changed"), 5000)); // the reasons come from the backend
        assertTrue(app.tap("Cancel order"));
        assertTrue(app.runUntil(() -> "aborted".equals(backend.order(orderId).get("state").getAsString()), 5000));
        Activity main = app.follow(5000);
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(View.GONE, main.findViewById(R.id.orders_button).getVisibility()); // no order is left
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Destination address"), 10000)); // its row
    }

}
