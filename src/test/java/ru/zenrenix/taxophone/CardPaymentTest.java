package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.core.order.data.storage.OrderIdStorage;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;

/**
 * A card trip whose cost the backend has computed (calc_completed), from the start: the order's screen hands over to
 * the finished-order screen, whose card share the backend refuses while the charge has not gone through (billing;
 * FinishOrderCardTest takes the share once paid).
 */
public class CardPaymentTest extends AppTest {

    @Test
    public void theCardShareOfAComputedCostIsRefusedWhileUnpaid() {
        String token = signIn("+7 900 444-55-66", 3, "ufa_motor");
        app.endFinishedActivities(); // the order's screen, once finished, stops polling as on a device

        long unpaid = computedCardOrder(token);
        app.launch();
        assertEquals(FinishOrderActivity.class, app.follow(10000).getClass());
        assertTrue(app.visibleTexts().containsAll(List.of("Card", "499.00")));
        assertTrue(app.runUntil(() -> ShadowToast.showedToast("Cannot cancel the order"), 10000));
        assertNull(backend.orderPaymentAmounts(unpaid));
        assertFalse(ShadowToast.showedToast("Payment done"));
    }

    /** A trip by card the driver has brought to the end (its cost computed), kept by the app with its way of paying. */
    private long computedCardOrder(String token) {
        long orderId = backend.placeOrder(token, "ufa_motor", "card", "Lenin St, 1", 54.7388, 55.9721,
                "Ufa Airport", 54.5575, 55.8744);
        String state = null;
        for (int step = 0; step < 4; step++) {
            state = backend.advanceOrder(orderId); // the driver takes the order through its states
        }
        assertEquals("calc_completed", state);
        OrderIdStorage.addOrderId(orderId);
        PreferenceStore.putString("selected_payment_type" + orderId + "ufa_motor0", "card");
        return orderId;
    }
}
