/*
 * With fine location granted, the device's place in Samara is set once before the city screen
 * opens and once after it opens. Only the second fills the detected-city label, and tapping the
 * label chooses the city, saves its crew id and opens the main screen at that place.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.core.settings.storage.GroupSelectionStorage;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;

/** From the start in Samara: the city choice shows the city detected at the device's place, and takes it. */
public class CityDetectionTest extends AppTest {

    @Before
    public void prepare() {
        // The grant comes before each test, so the app may read the device's place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void theDetectedCityIsShownAndChosen() throws Exception {
        app.launch();
        // A place set before the city screen exists is not shown on it, as the next assert checks.
        app.locate(53.1959, 50.1002);
        assertEquals(SelectCityActivity.class, app.follow(5000).getClass());
        TextView detected = app.current().findViewById(R.id.select_city_activity_location);
        assertEquals("Location unknown", detected.getText().toString());

        // The same coordinates, set again with the screen open, must name Samara within three
        // seconds.
        app.locate(53.1959, 50.1002);
        assertTrue(app.screen(), app.runUntil(() -> "Samara".equals(detected.getText().toString()), 3000));
        detected.performClick();
        assertEquals(MainActivity.class, app.follow(10000).getClass());
        // Samara's crew is saved under id 2; the pin then shows the address at those coordinates.
        assertEquals(2, GroupSelectionStorage.getSavedCrewId());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Kuibyshev Street, 100"), 10000));
    }
}
