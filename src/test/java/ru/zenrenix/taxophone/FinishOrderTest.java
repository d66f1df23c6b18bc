package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.core.order.data.storage.OrderIdStorage;
import ru.zenrenix.taxophone.dialogs.RateAppDialog;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;

/**
 * An order the driver has finished, from the start: the trip's summary, the offer to rate the app in the
 * store, five stars with a comment sent to the backend, and the order forgotten afterwards.
 */
public class FinishOrderTest extends AppTest {

    @Test
    public void aFinishedOrderShowsItsSummaryAndTakesTheRating() {
        backend.allowAppRating();
        String token = signIn("+7 900 111-22-33", 1, "city_taxi");
        long orderId = backend.placeOrder(token, "city_taxi", "cash", "Bauman St, 1", 55.7963, 49.1088,
                "Kazan Airport", 55.6083, 49.2787);
        while (!"finished".equals(backend.advanceOrder(orderId))) {
            // the driver takes the order through its states
        }
        OrderIdStorage.addOrderId(orderId); // as the app keeps the ids of the orders it placed

        app.launch();
        Activity finish = app.follow(10000);
        assertEquals(FinishOrderActivity.class, finish.getClass());
        // 23.5 km at 18 a km over the minimal 150, in 46 minutes at 30 km/h, paid in cash
        assertTrue(app.visibleTexts().toString(), app.visibleTexts().containsAll(
                Arrays.asList("Trip finished", "46 min", "572.00", "23.5", "Cash")));

        // the store rating is offered (the company allows it): the store's page opens
        assertTrue(app.dialogFragment() instanceof RateAppDialog);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + finish.getPackageName()));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "Store";
        shadowOf(finish.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        assertTrue(app.tap("Rate now"));
        assertEquals(store.getData(), shadowOf(finish).getNextStartedActivity().getData());

        // back, before any payment options were shown, only asks for a second press to leave
        finish.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(finish.isFinishing());

        // five stars and a comment reach the backend, and the main screen opens
        ((RatingBar) finish.findViewById(R.id.finish_order_rating)).setRating(5);
        finish.findViewById(R.id.finish_order_comment_link).findViewById(R.id.clickable).performClick();
        ((TextView) finish.findViewById(R.id.order_comment)).setText("Thanks, a clean car");
        assertTrue(app.tap("Done"));
        assertTrue(app.tap("Done"));
        assertEquals(MainActivity.class, app.follow(8000).getClass());
        assertEquals(1, backend.orderUpdates(orderId).size());
        assertTrue(backend.orderUpdates(orderId).get(0), backend.orderUpdates(orderId).get(0)
                .matches(".*\"update_type\":\"3\".*\\\\\"rating\\\\\":5,\\\\\"comment\\\\\":\\\\\"Thanks, a clean car\\\\\".*"));

        // the next start no longer opens the finished order
        app.launch();
        assertNotEquals(FinishOrderActivity.class, app.follow(10000).getClass());
    }
}
