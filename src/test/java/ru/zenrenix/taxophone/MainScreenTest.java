package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

/** From the start through the city and company choice to the main screen: the crews around, moving; the drawer. */
public class MainScreenTest extends AppTest {

    @Before
    public void prepare() {
        // The device knows where it is, in Kazan's centre.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7963);
        here.setLongitude(49.1088);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void crewsOnTheMapMoveAndTheDrawerListsItsItems() throws Exception {
        app.launch();
        app.follow(5000);
        assertTrue(app.tap("Kazan"));
        assertEquals(SelectVtmActivity.class, app.follow(5000).getClass());
        assertTrue(app.tap("City Taxi Ltd"));
        app.run(300);
        assertTrue(app.tap("Continue"));
        assertEquals(TaxiCompanyActivity.class, app.follow(5000).getClass());
        assertTrue(app.tap("Continue"));
        assertEquals(MainActivity.class, app.follow(10000).getClass());

        // City Taxi's free crews (not the one on a break, nor another company's) show as map objects
        assertTrue(app.runUntil(() -> crewsOnMap().equals(set("55.7985,49.106", "55.79,49.12")), 10000));
        // and move along the track the backend gets from the driver's device, a point at a time
        backend.moveCrew(1, 55.7975, 49.1070);
        assertTrue(crewsOnMap().toString(),
                app.runUntil(() -> crewsOnMap().equals(set("55.7975,49.107", "55.79,49.12")), 15000));
        backend.moveCrew(1, 55.7970, 49.1075);
        assertTrue(crewsOnMap().toString(),
                app.runUntil(() -> crewsOnMap().equals(set("55.797,49.1075", "55.79,49.12")), 15000));

        // the menu button opens the drawer, with its items
        app.openDrawer((MainActivity) app.current());
        assertTrue(app.visibleTexts().toString(), app.visibleTexts().containsAll(Arrays.asList(
                "Favorite addresses", "Taxi company", "Tariffs", "Feedback", "Settings", "About")));
    }

    private Set<String> crewsOnMap() {
        Set<String> points = new HashSet<>();
        MapView map = AppDriver.find(app.current().getWindow().getDecorView(), MapView.class);
        for (MapObject object : map.getMap().getLayerForTest("markersLayer").getObjectsForTest()) {
            if (object instanceof PlacemarkMapObject) {
                PlacemarkMapObject placemark = (PlacemarkMapObject) object;
                points.add(placemark.getGeometry().getLatitude() + "," + placemark.getGeometry().getLongitude());
            }
        }
        return points;
    }

    private static Set<String> set(String... points) {
        return new HashSet<>(Arrays.asList(points));
    }
}
