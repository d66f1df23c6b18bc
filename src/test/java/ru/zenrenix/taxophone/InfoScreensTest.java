package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.view.activities.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyPolicyActivity;

/**
 * From the first start the guides, closed to the main screen, where the drawer's About (with the guides again),
 * Tariffs and Feedback open their screens.
 */
public class InfoScreensTest extends AppTest {

    @Test
    public void aboutTariffsAndFeedbackShowTheCompanysInfo() throws Exception {
        PreferenceStore.putBoolean("GuidesShown", false); // the first run
        Activity guides = app.toMainScreen("Kazan", "City Taxi Ltd");
        assertEquals(app.screen(), GuidesActivity.class, guides.getClass());
        assertEquals(4, ((ViewPager) guides.findViewById(R.id.guides_pager)).getAdapter().getCount());
        String close = guides.getString(R.string.email_informing_available_dialog_negative);
        assertTrue(app.tap(close));
        MainActivity main = (MainActivity) app.follow(5000);

        open(main, R.id.nav_item_about, AboutActivity.class);
        assertTrue(app.screen(), app.visibleTexts().contains("Version 1.0"));
        assertTrue(app.tap("Guide"));
        assertEquals(GuidesActivity.class, app.follow(3000).getClass());
        assertTrue(app.tap(close));
        main = (MainActivity) app.follow(5000);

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

    /**
     * With Volga Express in Samara, chosen earlier: About opens the policy and copies the service code, the
     * tariffs' link opens, Feedback mails the company; Ufa Motor, without a tariff text, has no Tariffs item.
     */
    @Test
    public void aboutsPolicyAndCodeTariffsLinksAndFeedbacksMail() throws Exception {
        GroupManager.getInstance().reset(); // no choice of an earlier session in memory, as in a new process
        PreferenceStore.putInt("selected_vtm_crew_id", 2);
        PreferenceStore.putString("selected_vtm_section", "volga_express");
        app.launch();
        MainActivity main = (MainActivity) app.follow(10000);

        open(main, R.id.nav_item_about, AboutActivity.class);
        Activity about = app.current();
        assertTrue(app.tap(about.getString(R.string.personal_data_request)));
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("VE", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(app.tap(about.getString(R.string.activity_privacy_policy_title)));
        assertEquals(PrivacyPolicyActivity.class, app.follow(3000).getClass());
        assertTrue(app.screen(), app.visibleTexts().contains("Your data serves your orders only."));

        open(main, R.id.nav_item_tariffs, TariffsActivity.class);
        TextView tariffs = app.current().findViewById(R.id.tariffs_content);
        ClickableSpan[] links = ((Spanned) tariffs.getText()).getSpans(0, tariffs.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(tariffs);
        assertEquals("https://volga-express.example/prices",
                shadowOf(app.current()).getNextStartedActivity().getDataString());

        open(main, R.id.nav_item_feedback, FeedbacksActivity.class);
        assertTrue(app.tap(app.current().getString(R.string.feedback_view_mail)));
        assertEquals("mailto:hello@volga-express.example", shadowOf(app.current()).getNextStartedActivity().getDataString());

        // a new start with a company without a tariff text: the drawer has no Tariffs
        GroupManager.getInstance().reset();
        PreferenceStore.putInt("selected_vtm_crew_id", 3);
        PreferenceStore.putString("selected_vtm_section", "ufa_motor");
        app.launch();
        main = (MainActivity) app.follow(10000);
        app.openDrawer(main);
        assertEquals(View.GONE, main.findViewById(R.id.nav_item_tariffs).getVisibility());
        GroupManager.getInstance().reset(); // leaves no choice in memory for another test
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
