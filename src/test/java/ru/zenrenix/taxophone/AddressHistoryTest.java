package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.zenrenix.taxophone.core.order.data.storage.OrderIdStorage;
import ru.zenrenix.taxophone.dialogs.RadiusWarningDialog;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;

/**
 * The addresses of an order the client placed are offered, with nothing typed, the next time an address is picked;
 * a pickup outside the service radius gets the code's warning.
 */
public class AddressHistoryTest extends AppTest {

    @Before
    public void prepare() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void usedAddressesAreOfferedNextTimeAndAFarPickupIsWarned() throws Exception {
        backend.setOption("max_active_orders_count", 5);
        backend.setOption("radius_of_taxi_service", 30); // km around the city's centre
        String token = signIn("+7 900 111-22-33", 2, "volga_express");
        placeOrder(token, "volga_express", "Kuibyshev St, 1", 53.1959, 50.1002); // with two orders the start lists them
        placeOrder(token, "volga_express", "Leningradskaya St, 1", 53.1930, 50.1000);
        app.launch();
        app.locate(53.1959, 50.1002);
        assertEquals(OrdersActivity.class, app.follow(10000).getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.tap("New order"), 10000));
        toMainScreen();

        // no address used yet: nothing is offered before typing; then one is found and the order placed
        assertTrue(app.tap("Destination address"));
        app.run(500);
        assertEquals("[]", offered());
        AppDriver.editText(app.current().getWindow().getDecorView()).setText("Molodog");
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Molodogvardeyskaya Street, 151"), 10000));
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Order"), 10000));
        assertEquals(SelectCrewActivity.class, app.follow(10000).getClass());
        assertEquals(3, OrderIdStorage.getOrderIds().size());

        // next time (the new order chosen before is kept, so the start asks for the policy): with the pickup's text
        // erased, the addresses used are offered
        app.launch();
        app.follow(10000);
        assertTrue(app.screen(), app.tap("I accept the privacy policy"));
        toMainScreen();
        assertTrue(app.tap("Kuibyshev Street, 100"));
        app.run(500);
        AppDriver.editText(app.current().getWindow().getDecorView()).setText("");
        assertTrue(app.screen(), app.runUntil(() -> offered().contains("Molodogvardeyskaya Street, 151"), 5000));
        assertTrue(offered(), offered().contains("Kuibyshev Street, 100"));

        // a pickup beyond the company's service radius gets the code's warning, and
        // no order is sent
        AppDriver.editText(app.current().getWindow().getDecorView()).setText("Kurumoch");
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Kurumoch Airport, 1"), 10000));
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Order"), 5000));
        assertTrue(app.screen(), app.runUntil(() -> app.dialogFragment() instanceof RadiusWarningDialog, 5000));
        assertTrue(app.visibleTexts().contains("The address is outside the service area"));
        assertTrue(app.tap("OK"));
        app.run(1000);
        assertEquals(MainActivity.class, app.current().getClass());
        assertEquals(3, OrderIdStorage.getOrderIds().size());
    }

    /** The main screen opens, its pin at the device's place in Samara. */
    private void toMainScreen() {
        assertEquals(MainActivity.class, app.follow(10000).getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Kuibyshev Street, 100"), 10000));
    }

    /** The titles of the rows the address search offers. */
    private String offered() {
        List<String> titles = new ArrayList<>();
        ViewGroup rows = ReflectionHelpers.getField(
                AppDriver.find(app.current().getWindow().getDecorView(), SuggestedAddressesView.class), "suggestionsList");
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return titles.toString();
    }
}
