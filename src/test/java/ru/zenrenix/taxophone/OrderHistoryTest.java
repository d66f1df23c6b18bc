package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RatingBar;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;

/**
 * Signed in, from the start to the drawer's trips history: the past orders newest first; left and come back to;
 * one opened with its route, cost and payment, its track, chat log and the driver's position; deleted; the return
 * trip and the repeat put the route into the new order; with no orders left, the empty history.
 */
public class OrderHistoryTest extends AppTest {

    @Test
    public void pastOrdersShowTheirDetailsAndGiveNewOrders() {
        signIn("79001112233", 1, "city_taxi");
        PreferenceStore.putInt("PrivacyPolicyVersion", 1);
        app.launch();
        MainActivity main = (MainActivity) app.follow(10000);
        openHistory(main);
        List<String> list = app.visibleTexts();
        assertTrue(list.toString(), list.indexOf("Order 4002") >= 0 && list.indexOf("Order 4002") < list.indexOf("Order 4001"));

        // the user leaves the history and comes back to it
        app.leaveAndReturn();
        // the older trip: its route, cost, cash payment, tariff and car
        assertTrue(app.tap("Kremlin, 2"));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Cash"), 5000));
        assertTrue(app.screen(), app.visibleTexts().containsAll(Arrays.asList(
                "Kremlin, 2", "Railway station", "09:20", "173.00", "20 min", "Economy", "Skoda Octavia, white")));
        // its rating, four stars, and no comment, as the client left none
        RatingBar stars = app.current().findViewById(R.id.finish_order_rating);
        assertTrue(stars.isShown());
        assertEquals(4, stars.getRating(), 0);
        assertFalse(app.current().findViewById(R.id.order_history_comment).isShown());
        // the map opens its track
        app.current().findViewById(R.id.map_touchable_layer).performClick();
        assertTrue(app.runUntil(() -> mapObjects().contains(
                "routeLayer line 55.7987,49.1057 55.794,49.102 55.788,49.099"), 5000));
        app.current().onBackPressed();
        // the chat log, and the position the driver sent in it on the map
        assertTrue(app.tap("More"));
        assertTrue(app.tapItem("Chat"));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().containsAll(Arrays.asList(
                "I am at the entrance", "55.7986, 49.1058", "Coming out")), 5000));
        assertTrue(app.tap("55.7986, 49.1058"));
        assertTrue(app.runUntil(() -> mapObjects().contains("markersLayer at 55.7986,49.1058"), 5000));
        app.current().onBackPressed();
        app.current().onBackPressed();
        // deleted from the history
        assertTrue(app.tap("More"));
        assertTrue(app.tapItem("Delete from history"));
        assertTrue(app.runUntil(() -> app.visibleTexts().contains("Order 4002")
                && !app.visibleTexts().contains("Order 4001"), 5000));

        // the return trip: the new order's route is the past one reversed
        assertTrue(app.tap("Yamasheva ave, 115A"));
        assertTrue(app.runUntil(() -> app.tap("More"), 5000));
        assertTrue(app.tapItem("Return trip"));
        assertTrue(app.current().isFinishing());
        assertEquals(Arrays.asList("Airport, 1", "Kremlevskaya st, 13", "Yamasheva ave, 115A"), route());
        // the main screen's rows show it
        app.back();
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().containsAll(
                Arrays.asList("Airport, 1", "Yamasheva ave, 115A")), 5000));

        // the stand-in no longer lists the deleted trip; the repeat keeps the route as it was
        openHistory(main);
        assertFalse(app.visibleTexts().contains("Order 4001"));
        assertTrue(app.tap("Yamasheva ave, 115A"));
        app.runUntil(() -> app.visibleTexts().contains("Repeat order"), 5000);
        assertTrue(app.screen(), app.tap("Repeat order"));
        assertTrue(app.current().isFinishing());
        assertEquals(Arrays.asList("Yamasheva ave, 115A", "Kremlevskaya st, 13", "Airport, 1"), route());

        // with the last trip deleted, the history is empty
        app.back();
        openHistory(main);
        assertTrue(app.tap("Yamasheva ave, 115A"));
        assertTrue(app.runUntil(() -> app.tap("More"), 5000));
        assertTrue(app.tapItem("Delete from history"));
        assertTrue(app.runUntil(() -> app.visibleTexts().contains("Trips history")
                && !app.visibleTexts().contains("Order 4002"), 5000));
        app.current().onBackPressed();
        app.back();
        openHistory(main);
        assertTrue(app.screen(), app.visibleTexts().contains("No trips yet"));
    }

    private void openHistory(MainActivity main) {
        app.openDrawer(main);
        assertTrue(app.tap("Trips history"));
        assertEquals(app.screen(), OrdersHistoryActivity.class, app.follow(3000).getClass());
        app.runUntil(() -> app.visibleTexts().contains("No trips yet") || app.visibleTexts().contains("Kazan"), 5000);
    }

    private static List<String> route() {
        List<String> titles = new ArrayList<>();
        for (AddressBeforeCreating address : OrderManager.getInstance().getOrderDraft().getStops()) {
            titles.add(address.getTitle());
        }
        return titles;
    }

    /** The route lines and markers on the map the user sees. */
    private List<String> mapObjects() {
        List<String> objects = new ArrayList<>();
        MapView map = AppDriver.find(app.current().getWindow().getDecorView(), MapView.class);
        for (String layer : new String[] {"routeLayer", "markersLayer"}) {
            for (MapObject object : map == null ? new ArrayList<MapObject>()
                    : map.getMap().getLayerForTest(layer).getObjectsForTest()) {
                StringBuilder text = new StringBuilder(layer);
                if (object instanceof PlacemarkMapObject) {
                    text.append(" at ").append(text(((PlacemarkMapObject) object).getGeometry()));
                } else if (object instanceof PolylineMapObject) {
                    text.append(" line");
                    for (Point point : ((PolylineMapObject) object).getGeometry().getPoints()) {
                        text.append(' ').append(text(point));
                    }
                }
                objects.add(text.toString());
            }
        }
        return objects;
    }

    private static String text(Point point) {
        return point.getLatitude() + "," + point.getLongitude();
    }
}
