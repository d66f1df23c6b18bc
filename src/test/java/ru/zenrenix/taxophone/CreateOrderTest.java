package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.zenrenix.taxophone.core.order.data.storage.OrderIdStorage;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;

/**
 * A signed-in client in Kazan orders a taxi from the start: the tariffs show the backend's price for the
 * route, then another tariff, a requirement, a pre-order time and a comment; the order the backend stores
 * carries them, and the crew screen opens.
 */
public class CreateOrderTest extends AppTest {

    @Test
    public void ordersAComfortCarWithAChildSeatForLater() throws Exception {
        signIn("+7 900 111-22-33", 1, "city_taxi");
        // the pin gets the address of the device's place; the destination is found by a typed search
        Activity main = app.toRouteInKazan();

        // the stand-in's tariffs, priced for the 1.2 km route: 150 + 18 and 220 + 25 per km
        List<String> tariffs = Arrays.asList("Economy", "~171.00", "Comfort", "~250.00");
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().containsAll(tariffs), 10000));

        ((TextView) main.findViewById(R.id.menu_comment)).setText("Entrance from the yard");
        assertTrue(app.tap("Comfort"));
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Next"), 5000));
        assertTrue(app.tap("Child seat"));
        assertTrue(app.tap("Done"));
        String time = app.visibleTexts().stream().filter(t -> t.matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"))
                .findFirst().get(); // the pre-order time offered, as dd.MM.yyyy HH:mm
        assertTrue(app.tap("Pre-order"));
        assertTrue(app.tap("Order"));

        Activity crewScreen = app.follow(10000);
        assertEquals(SelectCrewActivity.class, crewScreen.getClass());
        List<Long> ids = OrderIdStorage.getOrderIds();
        assertEquals(1, ids.size());
        JsonObject order = backend.order(ids.get(0));
        assertEquals("[55.7965,49.1091, 55.7887,49.1221]", route(order));
        assertEquals(12, order.get("crew_group_id").getAsInt());
        assertEquals("[{\"id\":1,\"bool_value\":true}]", order.get("attribute_values").toString());
        assertTrue(order.get("is_prior").getAsBoolean());
        assertEquals(time.replaceAll("(\\d\\d)\\.(\\d\\d)\\.(\\d{4}) (\\d\\d):(\\d\\d)", "$3$2$1$4$500"),
                order.get("source_time").getAsString());
        assertEquals("Entrance from the yard", order.get("comment").getAsString());

        // the Comfort crew near the pickup is offered; confirmed, it takes the order, and the status has its chat
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Oleg S."), 10000));
        assertTrue(app.tapButton("Oleg S."));
        app.touch(crewScreen.findViewById(R.id.confirm_button).findViewById(R.id.order_button_clickable_back));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Cancel order"), 5000));
        assertEquals("crew_assigned", backend.advanceOrder(ids.get(0)));
        assertEquals(2, backend.order(ids.get(0)).get("crew_id").getAsInt());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Chat"), 20000));
    }

    private static String route(JsonObject order) {
        List<String> points = new ArrayList<>();
        for (JsonElement address : order.getAsJsonArray("addresses")) {
            points.add(address.getAsJsonObject().get("lat") + "," + address.getAsJsonObject().get("lon"));
        }
        return points.toString();
    }

}
