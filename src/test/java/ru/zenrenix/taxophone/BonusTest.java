package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;

import ru.zenrenix.taxophone.core.order.data.storage.OrderIdStorage;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;

/**
 * A client in Kazan with 120 bonuses, whose company takes cards, prices a 171.00 trip, then chooses in the
 * drawer's payment methods to pay some of it with bonuses: the amount offered is the whole balance (less
 * than the cost), a larger one typed is cut to it, and the methods then say bonuses are used; a smaller one
 * typed comes off the price, goes with the order to the backend, and at the computed cost the finish screen
 * shows the bonus part and sends the amounts with the bonuses.
 */
public class BonusTest extends AppTest {

    @Test
    public void bonusesPayPartOfThePricedTrip() throws Exception {
        // the company takes cards: without them the code turns bonuses off (PaymentOptions.refreshAutoPayment)
        for (String option : new String[] {"use_bank_cards", "use_card_commission", "use_google_pay"}) {
            backend.setOption(option, true);
        }
        signIn("+7 900 111-22-33", 1, "city_taxi");
        MainActivity main = app.toRouteInKazan();
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().containsAll(Arrays.asList("Economy", "~171.00")), 10000));

        app.openDrawer(main);
        assertTrue(app.tap("Payment methods"));
        Activity pay = app.follow(3000);
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Bonuses are not used"), 5000));
        assertTrue(app.tapButton("Bonuses"));
        pay.findViewById(R.id.bonus_switch).performClick();
        assertTrue(app.tap("Use some bonuses"));
        EditText amount = pay.findViewById(R.id.bonus_selected_value);
        assertEquals("120.00", amount.getText().toString());
        amount.setText("");
        amount.append("200");
        assertEquals("120.00", amount.getText().toString());
        amount.setText("");
        amount.append("99.9");
        pay.onBackPressed();
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Bonuses are used"), 5000));
        // the amount typed comes off the price
        pay.onBackPressed();
        app.back();
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("~71.10"), 10000));

        // ordered, the bonus goes with the order: the backend takes it, and at the cost's computation the finish
        // screen shows the bonus part and sends the amounts with it
        app.closeDrawer(main);
        assertTrue(app.tap("Next")); // with bonuses chosen, Next orders at once
        assertEquals(SelectCrewActivity.class, app.follow(10000).getClass());
        long orderId = OrderIdStorage.getOrderIds().get(0);
        assertEquals(99.9, backend.order(orderId).getAsJsonObject("payment_state").get("limit_amount").getAsDouble(), 0.001);
        while (!"calc_completed".equals(backend.advanceOrder(orderId))) {
            // the driver takes the order to the computed cost
        }
        assertEquals(FinishOrderActivity.class, app.followTo(FinishOrderActivity.class, 20000).getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Pay"), 10000));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().containsAll(
                Arrays.asList("Trip finished", "171.00", "Bonuses", "99.90", "Cash", "71.10")), 10000));
        assertEquals("{\"limit_amount\":99.9,\"cash_amount\":71.1,\"cashless_amount\":0.0,\"card_amount\":0.0,\"use_bonuses\":true}",
                backend.orderPaymentAmounts(orderId));
    }

}
