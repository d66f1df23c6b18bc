/*
 * With multiple orders allowed, two active orders in Kazan make the launch open the orders list; a
 * new order's main screen leads to Settings and the city choice, where picking Samara first asks a
 * question. No leaves the crew in Kazan; Yes moves it to Samara under the volga_express section.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;

/** Another city picked in Settings while orders are active: the app asks first; No keeps the city, Yes changes it. */
public class CityChangeWithOrdersTest extends AppTest {

    @Test
    public void theCityChangeIsConfirmedFirst() throws Exception {
        // Two active orders need the multiple-orders option, and a limit of 3 leaves room for
        // both.
        backend.setOption("use_multiple_orders", true);
        backend.setOption("max_active_orders_count", 3);
        String token = signIn("+7 900 111-22-33", 1, "city_taxi");
        placeOrder(token, "city_taxi", "Bauman St, 1", 55.7963, 49.1088);
        placeOrder(token, "city_taxi", "Kremlin St, 18", 55.7920, 49.1220);
        app.launch();
        assertEquals(OrdersActivity.class, app.follow(10000).getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.tap("New order"), 10000));
        MainActivity main = (MainActivity) app.follow(10000);
        app.openDrawer(main);
        assertTrue(app.tap("Settings"));
        app.follow(3000);
        app.current().findViewById(R.id.layout_settings_change_city_clickable).performClick();
        assertEquals(SelectCityActivity.class, app.follow(3000).getClass());

        String question = "You have active orders. They stay with the current company. Continue?";
        // The tap alone does not change the city: the question must show first.
        assertTrue(app.tap("Samara"));
        assertTrue(app.screen(), app.visibleTexts().contains(question));
        assertTrue(app.tap("No"));
        assertEquals("Kazan", GroupManager.getInstance().getCurrentCrew().getName());

        // Samara tapped again asks again, and Yes changes both the crew and the active section.
        assertTrue(app.tap("Samara"));
        assertTrue(app.tap("Yes"));
        assertEquals("Samara", GroupManager.getInstance().getCurrentCrew().getName());
        assertEquals("volga_express", GroupManager.getInstance().getActiveSectionName());
    }
}
