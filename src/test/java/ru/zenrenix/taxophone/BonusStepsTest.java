package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;

import ru.zenrenix.taxophone.core.order.data.storage.OrderIdStorage;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;

/**
 * A client whose bonuses go in steps of 50, with 140 of them, at the end of a trip paid partly with bonuses: an
 * amount typed whose step up would pass the 140 goes down to the whole steps in it. A class of its own, as the
 * client and options of BonusTest in the same JVM would change its start.
 */
public class BonusStepsTest extends AppTest {

    @Test
    public void aTypedAmountRoundsToTheStepsUnderTheMost() throws Exception {
        // the company takes cards: the finish screen then lists bonuses among the ways of paying
        for (String option : new String[] {"use_card_payment", "use_bank_cards", "use_card_commission"}) {
            backend.setOption(option, true);
        }
        String token = signIn("+7 900 666-77-88", 1, "city_taxi");
        app.endFinishedActivities(); // the order's screen, once finished, stops polling as on a device
        long orderId = backend.placeOrder(token, "city_taxi", "cash", "Bauman St, 1", 55.7963, 49.1088,
                "Kazan Airport", 55.6083, 49.2787);
        backend.setOrderBonus(orderId, 50);
        while (!"calc_completed".equals(backend.advanceOrder(orderId))) {
            // the driver takes the order to the computed cost
        }
        OrderIdStorage.addOrderId(orderId);
        app.launch();
        Activity finish = app.followTo(FinishOrderActivity.class, 20000);
        assertTrue(app.screen(), app.runUntil(() -> app.tapButton("Bonuses are used"), 10000));
        assertTrue(app.screen(), app.tap("Use some bonuses"));
        // 130 typed: 150 would pass the 140, so the amount taken is the two whole steps in it
        EditText amount = finish.findViewById(R.id.bonus_selected_value);
        amount.setText("");
        amount.append("130");
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("100.00", amount.getText().toString());
    }
}
