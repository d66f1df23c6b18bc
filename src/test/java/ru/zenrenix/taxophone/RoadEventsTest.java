package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.zenrenix.taxophone.core.roadevents.SpecialTransportSettings;
import ru.zenrenix.taxophone.core.roadevents.models.RoadEvent;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.view.activities.BundlesHistoryActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SpecialTransportBundleStatusActivity;

/**
 * A client with a bundle in work opens the app on its status screen: the company's road event is a marker
 * whose tap shows it, a long-press on the map reports a new one that the map then shows and the backend lists.
 * The bundle cancelled, the drawer's bundle history lists it and an earlier finished one: the finished one opens
 * with its order, the cancelled one has none to show.
 */
public class RoadEventsTest extends AppTest {

    @Before
    public void prepare() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void roadEventsOnTheBundleThenTheHistory() throws Exception {
        String token = signIn("+7 900 111-22-33", 2, "volga_express");
        long finished = backend.placeBundle(token, "volga_express", "Kuibyshev Street, 100", 53.1959, 50.1002);
        assertTrue(backend.finishBundle(finished));
        long current = backend.placeBundle(token, "volga_express", "Frunze Street, 71", 53.1903, 50.0937);
        app.launch();
        assertEquals(app.screen(), SpecialTransportBundleStatusActivity.class, app.follow(10000).getClass());

        // the stand-in's road event is a marker on the map; its tap shows what and where
        assertTrue(app.screen(), app.runUntil(() -> marker(53.2001, 50.1105) != null, 15000));
        marker(53.2001, 50.1105).tapForTest(new Point(53.2001, 50.1105));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("road_works"), 3000));
        assertTrue(app.screen(), app.visibleTexts().stream().anyMatch(text -> text.startsWith("Lane closed")));
        assertTrue(app.tap("OK"));

        // a long-press on the map reports one with a comment: its marker shows at once, and the backend lists it
        List<String> shown = AppDriver.mapPoints(app.current().getWindow().getDecorView());
        View layer = app.current().findViewById(R.id.map_view_touchable_layer);
        long down = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 300, 0));
        app.run(1200);
        layer.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 300, 0));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Report a road event"), 3000));
        AppDriver.editText(app.dialog().getWindow().getDecorView()).setText("Pothole");
        assertTrue(app.tap("OK"));
        assertTrue(app.screen(), app.runUntil(() -> AppDriver.mapPoints(app.current().getWindow().getDecorView()).size()
                > shown.size(), 5000));
        RoadEvent pothole = SpecialTransportSettings.getInstance().loadRoadEvents().blockingGet().stream()
                .filter(event -> "Pothole".equals(event.getComment())).findFirst().orElse(null);
        assertTrue(app.screen(), pothole != null && marker(pothole.getLatitude(), pothole.getLongitude()) != null);

        // the bundle cancelled, the drawer's history lists it and the finished one, with their hours
        assertTrue(app.screen(), app.tap("Cancel bundle"));
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Yes"), 3000));
        assertTrue(app.screen(), app.runUntil(() -> SpecialTransportOrderManager.getInstance().getCurrentBundle() == null, 10000));
        app.openDrawer((MainActivity) app.follow(10000));
        assertTrue(app.screen(), app.tap("Bundle history"));
        assertEquals(app.screen(), BundlesHistoryActivity.class, app.follow(5000).getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Order " + finished)
                && app.visibleTexts().contains("Order " + current), 10000));
        assertTrue(app.screen(), app.visibleTexts().contains("Duration: 2"));

        // the finished one opens on the map at its address; the cancelled one has no order to show
        assertTrue(app.tap("Order " + finished));
        assertTrue(app.screen(), app.runUntil(() -> marker(53.1959, 50.1002) != null, 5000));
        app.current().onBackPressed();
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Order " + current), 3000));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("This bundle has no orders."), 5000));
    }

    /** The placemark at the point on the screen's map, if shown. */
    private MapObject marker(double latitude, double longitude) {
        return marker(app.current().getWindow().getDecorView(), latitude, longitude);
    }

    private static MapObject marker(View view, double latitude, double longitude) {
        if (view instanceof MapView) {
            for (MapObject object : ((MapView) view).getMap().getLayerForTest("markersLayer").getObjectsForTest()) {
                Point point = object instanceof PlacemarkMapObject ? ((PlacemarkMapObject) object).getGeometry() : null;
                if (point != null && point.getLatitude() == latitude && point.getLongitude() == longitude) {
                    return object;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MapObject found = marker(((ViewGroup) view).getChildAt(i), latitude, longitude);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
