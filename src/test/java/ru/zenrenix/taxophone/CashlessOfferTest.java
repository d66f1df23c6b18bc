package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import ru.zenrenix.taxophone.core.order.data.storage.OrderIdStorage;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;

/**
 * A signed-in client in Kazan lets the company account pay, from its cashless account, in the drawer's payment
 * methods; ordering offers that account, and the client choosing cash instead places the order, paid in cash.
 * (Apart from CreateOrderTest: the app keeps its state in singletons, which a test class's JVM shares.)
 */
public class CashlessOfferTest extends AppTest {

    @Test
    public void cashChosenInTheCashlessOfferPlacesTheOrder() throws Exception {
        signIn("+7 900 111-22-33", 1, "city_taxi");
        MainActivity main = app.toRouteInKazan();
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("~171.00"), 10000));

        // the client's company account pays, from its cashless account
        app.openDrawer(main);
        assertTrue(app.tap("Payment methods"));
        Activity pay = app.follow(3000);
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Northwind LLC\nCompany"), 5000));
        assertTrue(app.tapButton("Northwind LLC"));
        pay.onBackPressed();
        app.back();
        app.closeDrawer(main);

        // ordering offers the account; the client chooses cash, and the order is placed
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Next"), 5000));
        assertTrue(app.tap("Order"));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Pay for the trip by card?"), 5000));
        assertTrue(app.tap("Cash"));
        assertEquals(SelectCrewActivity.class, app.follow(10000).getClass());
        assertEquals("cash", backend.order(OrderIdStorage.getOrderIds().get(0)).get("payment_type").getAsString());
    }

}
