package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import standin.BackendStandIn;

/** From the start to the main screen, the drawer's About, Tariffs and Feedback open their screens. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private BackendStandIn backend;
    private final AppDriver app = new AppDriver();

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStandIn();
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void aboutTariffsAndFeedbackShowTheCompanysInfo() throws Exception {
        app.launch();
        app.follow(5000);
        assertTrue(app.tap("Kazan"));
        app.follow(5000);
        assertTrue(app.tap("City Taxi Ltd"));
        app.run(300);
        assertTrue(app.tap("Continue"));
        app.follow(5000);
        assertTrue(app.tap("Continue"));
        MainActivity main = (MainActivity) app.follow(10000);

        open(main, R.id.nav_item_about, AboutActivity.class);
        assertTrue(app.screen(), app.visibleTexts().contains("Version 1.0"));

        open(main, R.id.nav_item_tariffs, TariffsActivity.class);
        assertTrue(app.screen(), app.visibleTexts().contains("Economy: 150 + 18 per km. Comfort: 220 + 25 per km."));

        open(main, R.id.nav_item_feedback, FeedbacksActivity.class);
        Activity feedback = app.current();
        assertTrue(app.screen(), app.visibleTexts().contains(feedback.getString(R.string.feedback_view_mail)));
        assertTrue(app.screen(), app.tap(feedback.getString(R.string.feedback_view_call)));
        Intent dial = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+78432000000", dial.getDataString());
    }

    /** Opens the drawer on the main screen, taps the item and opens the screen it starts. */
    private void open(MainActivity main, int item, Class<? extends Activity> screen) {
        main.onMenuClicked();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(app.runUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        }, 5000));
        main.findViewById(item).performClick();
        app.run(300);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        app.open(next, screen);
    }
}
