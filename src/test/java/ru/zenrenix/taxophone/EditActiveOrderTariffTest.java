package ru.zenrenix.taxophone;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;

/**
 * An active order of a signed-in client, in a company that lets clients edit orders: the tariff row of its details
 * opens the tariffs, the next one swiped to and confirmed reaches the backend, and the backend's new price shows.
 */
public class EditActiveOrderTariffTest extends AppTest {

    @Test
    public void theTariffOfAnActiveOrderIsChangedAtTheBackend() throws Exception {
        long order = placeEditableOrder();

        // from the start, the panel's handle opens the order's details with its tariff; the tariff row opens the tariffs
        Activity screen = app.toOrderDetails();
        TextView tariff = screen.findViewById(R.id.tariff_name_text_view);
        assertTrue(app.screen(), app.runUntil(() -> tariff.isShown() && "Economy".contentEquals(tariff.getText()), 5000));
        screen.findViewById(R.id.tariff_clickable).performClick();
        app.run(500);
        assertTrue(app.screen(), app.swipeTo(1)); // Comfort
        screen.findViewById(R.id.confirm_button).findViewById(R.id.order_button_clickable_back).performClick();
        assertTrue(app.screen(), app.runUntil(() -> backend.order(order).get("crew_group_id").getAsInt() == 12, 10000));
        // the order's next state from the backend shows the new tariff and its price (Comfort's minimal cost)
        assertTrue(app.screen(), app.runUntil(() -> "Comfort".contentEquals(tariff.getText())
                && app.visibleTexts().contains("~220.00"), 15000));
    }
}
