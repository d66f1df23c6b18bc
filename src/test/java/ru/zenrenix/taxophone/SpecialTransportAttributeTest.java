package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.view.activities.MainActivity;

/**
 * Special transport from the start: an attribute value out of the service's range, sent with the order, gets
 * the code's attribute error and no bundle.
 */
public class SpecialTransportAttributeTest extends AppTest {

    @Before
    public void prepare() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void aLoadOutOfRangeGetsTheAttributeError() throws Exception {
        signIn("+7 900 111-22-33", 2, "volga_express");
        // on the main screen in Samara, a new bundle's request with the stand-in's work type, its hours and attribute
        app.toBundleRequest();

        // a load above the service's range, chosen from the attribute's list, is refused by the backend with the
        // code's own error when the order is sent
        assertTrue(app.tapButton("Load, t - 2"));
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Load, t - 2"), 5000));
        assertTrue(app.screen(), app.runUntil(() -> app.tapItem("12"), 3000));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Load, t - 12"), 3000));
        app.current().onBackPressed();
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Next"), 5000));
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Add vehicle"), 5000));
        app.run(1000);
        assertTrue(app.screen(), app.swipeTo(2));
        assertTrue(app.tap("Add vehicle"));
        assertTrue(app.screen(), app.runUntil(() -> app.tap("Create order"), 5000));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Load, t: from 1 to 8"), 10000));
        assertEquals(MainActivity.class, app.current().getClass());
    }
}
