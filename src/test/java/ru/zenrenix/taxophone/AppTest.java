package ru.zenrenix.taxophone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.core.guides.GuidesProvider;
import ru.zenrenix.taxophone.core.order.data.storage.OrderIdStorage;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import standin.BackendStandIn;

/**
 * A test of the app driven like a user against the backend stand-in. The stand-in starts before each test (it sets
 * the JVM's trust store, so it comes before the app) and stops after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendStandIn backend;
    protected final AppDriver app = new AppDriver();

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStandIn();
        backend.start();
        GuidesProvider.getInstance().markShown(); // seen on an earlier run: InfoScreensTest shows them on the first
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Keeps the token of the client with the phone, signed in at the stand-in, and the company (its id and section),
     * as the app keeps them once the client has signed in and chosen it; returns the token.
     */
    protected String signIn(String phone, int companyId, String section) {
        String token = backend.signedIn(phone);
        PreferenceStore.putString("AuthToken", token);
        PreferenceStore.putInt("selected_vtm_crew_id", companyId);
        PreferenceStore.putString("selected_vtm_section", section);
        return token;
    }

    /**
     * In a company that lets clients edit their orders, a signed-in client's order at City Taxi, placed at the
     * stand-in and kept; returns its id.
     */
    protected long placeEditableOrder() {
        backend.setOption("order_rule_y", true);
        String token = signIn("+7 900 111-22-33", 1, "city_taxi");
        return placeOrder(token, "city_taxi", "Bauman St, 1", 55.7963, 49.1088);
    }

    /** Places an order at the stand-in and keeps its id, as the app keeps the id of an order it created. */
    protected long placeOrder(String token, String tmKey, String address, double lat, double lon) {
        long orderId = backend.placeOrder(token, tmKey, address, lat, lon);
        OrderIdStorage.addOrderId(orderId);
        return orderId;
    }
}
