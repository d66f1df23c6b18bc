package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.core.settings.storage.GroupSelectionStorage;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;

/**
 * Kazan and its City Taxi were chosen last time, and the device now lies in Samara: the main screen offers
 * Samara, and yes starts the app again with Samara's company. There, 21 taps on the drawer's default avatar turn
 * logging on, and back twice exits. A new launch with Ufa Motor chosen, in Kazan: yes leads to the choice among
 * Kazan's companies.
 */
public class LocationTest extends AppTest {

    @Before
    public void prepare() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void aPlaceInAnotherCityOffersItAndYesSwitches() throws Exception {
        PreferenceStore.putInt("selected_vtm_crew_id", 1);
        PreferenceStore.putString("selected_vtm_section", "city_taxi");
        app.launch();
        // the device's GPS gets a fix in Samara's centre as the start asks for it
        app.locate(53.1959, 50.1002);
        assertEquals(MainActivity.class, app.follow(10000).getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains(
                "You seem to be in Samara. Switch to this city?"), 5000));

        assertTrue(app.tap("Yes"));
        assertTrue(app.current().isFinishing());
        assertEquals(MainActivity.class, app.follow(10000).getClass());
        assertEquals(2, GroupSelectionStorage.getSavedCrewId());
        assertEquals("volga_express", GroupSelectionStorage.getSavedSection());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Kuibyshev Street, 100"), 10000));
        assertNull(app.dialog());

        app.openDrawer((MainActivity) app.current());
        for (int i = 0; i < 21; i++) {
            app.current().findViewById(R.id.menu_logging_button).performClick();
        }
        assertEquals("Logging enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(Logger.getInstance().isLoggingEnabled());

        app.current().onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        app.current().onBackPressed();
        assertTrue(app.current().isFinishing());

        // a new launch with Ufa and its Ufa Motor chosen, in Kazan: yes offers Kazan's companies, not Ufa Motor
        GroupManager.getInstance().reset(); // the choices in memory are gone, as in a new process
        PreferenceStore.putInt("selected_vtm_crew_id", 3);
        PreferenceStore.putString("selected_vtm_section", "ufa_motor");
        app.launch();
        app.locate(55.7963, 49.1088);
        assertEquals(MainActivity.class, app.follow(10000).getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains(
                "You seem to be in Kazan. Switch to this city?"), 5000));
        assertTrue(app.tap("Yes"));
        assertEquals(SelectVtmActivity.class, app.follow(5000).getClass());
        assertFalse(app.visibleTexts().contains("Ufa Motor Ltd"));
        assertEquals(app.screen(), MainActivity.class, app.chooseCompany("City Taxi Ltd").getClass());
        assertEquals("city_taxi", GroupManager.getInstance().getActiveSectionName());
        assertEquals(1, GroupSelectionStorage.getSavedCrewId());
    }
}
