package ru.zenrenix.taxophone;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import ru.zenrenix.taxophone.core.order.data.storage.OrderIdStorage;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

/**
 * An order made on the main screen by a signed-in client, in a company that lets clients edit orders and their
 * routes: the route row of its details lists the addresses, the destination tapped is searched anew, and once
 * confirmed the new route reaches the backend and the backend's new price shows.
 */
public class EditActiveOrderRouteTest extends AppTest {

    @Test
    public void theDestinationOfAnActiveOrderIsChangedAtTheBackend() throws Exception {
        backend.setOption("order_rule_y", true); // the company lets clients edit their orders
        backend.setOption("order_rule_v", true); // and their routes
        signIn("+7 900 111-22-33", 1, "city_taxi");
        // the order is made on the main screen, whose price for it (150 + 18 per km) comes with the route
        app.toRouteInKazan();
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("~171.00"), 10000));
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Next"), 5000));
        assertTrue(app.tap("Order"));
        Activity screen = app.follow(10000);
        long order = OrderIdStorage.getOrderIds().get(0);

        // the panel's handle opens the order's details; its route row lists the addresses
        View handle = screen.findViewById(R.id.draggable_element_view);
        assertTrue(app.screen(), app.runUntil(handle::isShown, 10000));
        app.touch(handle);
        assertTrue(app.screen(), app.runUntil(() -> screen.findViewById(R.id.track_clickable).isShown(), 5000));
        app.touch(screen.findViewById(R.id.track_clickable));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Bauman Street 19"), 5000));

        // the destination tapped opens the search; a typed street lists the matches and the one tapped takes its place
        assertTrue(app.tap("Bauman Street 19"));
        AppDriver.editText(screen.findViewById(R.id.suggested_addresses_view)).setText("Airport");
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Airport Street, 1"), 10000));
        assertTrue(app.tap("Airport Street, 1"));

        // "done" sends the new route; the backend prices it (150 + 18 per km for 23.4 km) and the details show it
        app.touch(screen.findViewById(R.id.confirm_button).findViewById(R.id.order_button_clickable_back));
        assertTrue(app.screen(), app.runUntil(() -> backend.order(order).get("addresses").toString()
                .contains("\"lat\":55.6086,\"lon\":49.2787"), 10000));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("~572.00")
                && app.visibleTexts().contains("Airport Street 1"), 15000));

        // then the tariff row opens the tariffs; the user takes a while over them, and the order's state polled
        // meanwhile (twice, so the first has reached the screen) leaves them open; Comfort swiped to shows its price
        // for the new route (220 + 25 per km), and confirmed reaches the backend, and the details show it
        TextView tariff = screen.findViewById(R.id.tariff_name_text_view);
        app.touch(screen.findViewById(R.id.tariff_clickable));
        for (int poll = 0; poll < 2; poll++) {
            Order shown = OrderManager.getInstance().getCurrentOrder();
            assertTrue(app.screen(), app.runUntil(() -> OrderManager.getInstance().getCurrentOrder() != shown, 15000));
        }
        assertTrue(app.screen(), app.swipeTo(1));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("~806.00"), 5000)); // the new route's
        app.touch(screen.findViewById(R.id.confirm_button).findViewById(R.id.order_button_clickable_back));
        assertTrue(app.screen(), app.runUntil(() -> backend.order(order).get("crew_group_id").getAsInt() == 12, 10000));
        assertTrue(app.screen(), app.runUntil(() -> tariff.isShown() && "Comfort".contentEquals(tariff.getText())
                && app.visibleTexts().contains("~806.00"), 15000));
    }
}
