package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;

/** From the start to the main screen, the drawer's About, Tariffs and Feedback open their screens. */
public class InfoScreensTest extends AppTest {

    @Test
    public void aboutTariffsAndFeedbackShowTheCompanysInfo() throws Exception {
        MainActivity main = (MainActivity) app.toMainScreen("Kazan", "City Taxi Ltd");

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
        app.openDrawer(main);
        main.findViewById(item).performClick();
        app.run(300);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        app.open(next, screen);
    }
}
