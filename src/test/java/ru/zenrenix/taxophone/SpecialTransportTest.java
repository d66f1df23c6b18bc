package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleDetails;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.view.activities.SpecialTransportBundleStatusActivity;
import ru.zenrenix.taxophone.view.view.main_menu.MenuCommentView;

/**
 * Special transport from the start, for a client allowed it: a new bundle from the main screen's tariffs, a work
 * type, its hours, start and comment, two tow trucks listed on the vehicles screen, the order sent, which reaches
 * the stand-in as entered; the bundle's status screen shows the stand-in's bundle, opens again from its row in the
 * orders list, and follows its order's state as the driver moves it on; cancelling it asks first, then cancels its
 * orders at the stand-in.
 */
public class SpecialTransportTest extends AppTest {

    @Before
    public void prepare() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void orderABundleAndFollowIt() throws Exception {
        signIn("+7 900 111-22-33", 2, "volga_express");
        // on the main screen in Samara, a new bundle's request with the stand-in's work type, its hours and attribute
        app.toBundleRequest();

        // 5 hours, a start tomorrow at 14:40 and a comment, each kept while the screen refreshes for the next
        ((EditText) app.current().findViewById(R.id.duration)).setText("5");
        assertTrue(app.tapButton("Start time"));
        assertTrue(app.screen(), app.runUntil(() -> app.dialog() != null, 3000));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        View picker = app.dialog().getWindow().getDecorView();
        AppDriver.find(picker, DatePicker.class).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH));
        AppDriver.find(picker, TimePicker.class).setHour(14);
        AppDriver.find(picker, TimePicker.class).setMinute(40);
        assertTrue(app.tap("OK"));
        assertTrue(app.tapButton("Comment for the driver"));
        String comment = "Gate 3, the grey Lada with a flat tyre";
        View commentView = AppDriver.find(app.current().getWindow().getDecorView(), MenuCommentView.class);
        assertNotNull(app.screen(), commentView);
        EditText commentEdit = AppDriver.editText(commentView);
        commentEdit.setText(comment);
        commentEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Next"), 5000));

        // two tow trucks: one swiped to in the vehicle types, one more while the types stay on it; the vehicles
        // screen lists each one added; the order is sent
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Add vehicle"), 5000));
        app.run(1000);
        assertTrue(app.screen(), app.swipeTo(2));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Tow truck"), 3000));
        assertTrue(app.tap("Add vehicle"));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Create order")
                && Collections.frequency(app.visibleTexts(), "Tow truck") == 1, 5000));
        assertTrue(app.tap("Add vehicle"));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Tow truck"), 3000));
        assertTrue(app.tap("Add vehicle"));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Create order")
                && Collections.frequency(app.visibleTexts(), "Tow truck") == 2, 5000));
        assertNull(app.screen(), app.dialog());
        assertTrue(app.screen(), app.tap("Create order"));
        assertEquals(app.screen(), SpecialTransportBundleStatusActivity.class, app.follow(10000).getClass());

        // the stand-in's bundle has what was entered; the status screen shows it, its two orders waiting, no dialog
        SpecialTransportOrderManager manager = SpecialTransportOrderManager.getInstance();
        long bundleId = manager.getBundleId();
        JsonObject bundle = backend.bundle(bundleId);
        assertEquals(bundle.toString(), new JsonPrimitive(comment), bundle.get("comment"));
        assertTrue(bundle.toString(), bundle.get("start_date").getAsString()
                .startsWith(new SimpleDateFormat("yyyyMMdd", Locale.US).format(tomorrow.getTime()) + "1440"));
        assertEquals(bundle.toString(), new JsonPrimitive(5), bundle.get("duration"));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Car towing, Order " + bundleId)
                && manager.getCurrentBundleOrders().size() == 2, 15000));
        assertNull(app.screen(), app.dialog());

        // the orders list lists it among the bundles; its row opens its status screen again
        app.endFinishedActivities();
        app.touch(app.current().findViewById(R.id.orders_clickable));
        app.follow(5000);
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Bundles"), 5000));
        assertTrue(app.screen(), app.runUntil(() -> app.tap("№" + bundleId + " New"), 5000));
        assertEquals(app.screen(), SpecialTransportBundleStatusActivity.class, app.follow(10000).getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Car towing, Order " + bundleId)
                && manager.getCurrentBundleOrders().size() == 2, 15000));
        long orderId = manager.getCurrentBundleOrders().get(0).getId();

        // the driver takes the order: the screen follows the stand-in's state at its next poll
        assertEquals("driver_assigned", backend.advanceOrder(orderId));
        String assigned = BundleDetails.getStateText("driver_assigned");
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains(assigned), 15000));
        assertNull(app.screen(), app.dialog());

        // cancelling asks first; confirmed, the stand-in cancels the order and the screen lets the bundle go
        assertTrue(app.screen(), app.tap("Cancel bundle"));
        assertTrue(app.screen(), app.runUntil(() -> app.dialog() != null, 3000));
        assertTrue(app.screen(), app.tap("Yes"));
        assertTrue(app.screen(), app.runUntil(() -> manager.getCurrentBundle() == null, 10000));
        assertEquals("aborted", backend.advanceOrder(orderId));
    }
}
