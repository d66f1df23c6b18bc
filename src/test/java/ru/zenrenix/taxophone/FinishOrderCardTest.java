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
import ru.zenrenix.taxophone.dialogs.RateAppDialog;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;

/** A finished order paid by card, from the start: the charge fails (billing) until the backend has it paid. */
public class FinishOrderCardTest extends AppTest {

    @Test
    public void theCardChargeFailsUntilItIsPaid() {
        String token = signIn("+7 900 444-55-66", 3, "ufa_motor");

        // the charge of the first trip fails: the failure shows, and no card share is taken
        long unpaid = finishedCardOrder(token);
        app.launch();
        assertEquals(FinishOrderActivity.class, app.follow(10000).getClass());
        assertTrue(app.visibleTexts().containsAll(List.of("Card", "499.00")));
        assertFalse(app.dialogFragment() instanceof RateAppDialog); // the company does not ask for store ratings
        assertTrue(app.runUntil(() -> ShadowToast.showedToast("The payment failed"), 10000));
        app.run(2000);
        assertFalse(ShadowToast.showedToast("Payment done"));
        assertNull(backend.orderPaymentAmounts(unpaid));

        // the charge of the next trip goes through
        long paid = finishedCardOrder(token);
        backend.setOrderPaid(paid);
        app.launch();
        assertEquals(FinishOrderActivity.class, app.follow(10000).getClass());
        assertTrue(app.runUntil(() -> ShadowToast.showedToast("Payment done"), 10000));
        assertTrue(backend.orderPaymentAmounts(paid), backend.orderPaymentAmounts(paid).contains("\"card_amount\":499.0"));
    }

    /** A trip by card the driver has finished, kept by the app as it keeps the orders it placed and their way of paying. */
    private long finishedCardOrder(String token) {
        long orderId = backend.placeOrder(token, "ufa_motor", "card", "Lenin St, 1", 54.7388, 55.9721,
                "Ufa Airport", 54.5575, 55.8744);
        while (!"finished".equals(backend.advanceOrder(orderId))) {
            // the driver takes the order through its states
        }
        OrderIdStorage.addOrderId(orderId);
        PreferenceStore.putString("selected_payment_type" + orderId + "ufa_motor0", "card");
        return orderId;
    }
}
