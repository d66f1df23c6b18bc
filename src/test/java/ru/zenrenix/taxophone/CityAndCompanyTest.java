package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.push.PushManager;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

/**
 * From the start, signed in: Kazan, then the company card with its name (in the drawer too) and the stand-in's
 * contacts; in Settings the city changes to Samara, the newsletter reaches the stand-in, push is switched; a new
 * launch keeps them all.
 */
public class CityAndCompanyTest extends AppTest {

    @Test
    public void cityAndCompanyAreChosenShownChangedAndKeptWithTheSettings() throws Exception {
        // signed in, as a sign-in leaves it (AuthTest drives the sign-in itself)
        PreferenceStore.putString("AuthToken", backend.signedIn("79001112233"));
        PreferenceStore.putString("PhoneNumber", "79001112233");
        PreferenceStore.putString("UserName", "Anna Smirnova");
        app.launch();
        assertEquals(SelectCityActivity.class, app.follow(5000).getClass());
        assertTrue(app.tap("Kazan"));
        assertEquals(SelectVtmActivity.class, app.follow(5000).getClass());
        assertTrue(app.tap("Volga Express JSC"));
        app.run(300);
        assertTrue(app.tap("Continue"));
        assertEquals(TaxiCompanyActivity.class, app.follow(5000).getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().containsAll(Arrays.asList("Volga Express JSC",
                "+78462000000", "https://volga-express.example", "hello@volga-express.example")), 5000));
        assertTrue(app.tap("Continue"));
        app.follow(10000);
        app.tap("I accept the privacy policy"); // when the company's policy is asked
        MainActivity main = (MainActivity) app.follow(10000);
        assertEquals("volga_express", GroupManager.getInstance().getActiveSectionName());

        // Settings: another city, served by one company, and the app reloads for it
        app.openDrawer(main);
        assertTrue(app.screen(), app.visibleTexts().contains("Volga Express JSC"));
        assertTrue(app.tap("Settings"));
        assertEquals(SettingsActivity.class, app.follow(3000).getClass());
        app.current().findViewById(R.id.layout_settings_change_city_clickable).performClick();
        assertEquals(app.screen(), SelectCityActivity.class, app.follow(3000).getClass());
        assertTrue(app.tap("Samara"));
        app.follow(10000);
        app.tap("I accept the privacy policy");
        main = (MainActivity) app.follow(10000);
        assertEquals("Samara", GroupManager.getInstance().getCurrentCrew().getName());

        // the newsletter reaches the stand-in, push is switched
        app.openDrawer(main);
        assertTrue(app.tap("Settings"));
        app.follow(3000);
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Samara"), 5000));
        boolean push = PushManager.getInstance().isPushNotificationsAvailable();
        assertTrue(app.tap("Notifications"));
        assertTrue(app.screen(), app.tap("E-mail news"));
        assertTrue(app.runUntil(() -> backend.client("79001112233").has("use_email_informing"), 5000));
        assertTrue(backend.client("79001112233").get("use_email_informing").getAsBoolean());
        assertEquals("anna@mail.example", backend.client("79001112233").get("email").getAsString());

        // a new launch after the app is closed keeps the city, the company, push and the newsletter
        app.current().finish();
        main.finish();
        GroupManager.getInstance().reset(); // the catalogue and choices in memory are gone, as in a new process
        app.launch();
        assertEquals(app.screen(), MainActivity.class, app.followTo(MainActivity.class, 40000).getClass());
        assertEquals("Samara", GroupManager.getInstance().getCurrentCrew().getName());
        assertEquals(!push, PushManager.getInstance().isPushNotificationsAvailable());
        app.openDrawer((MainActivity) app.current());
        assertTrue(app.tap("Settings"));
        android.widget.CompoundButton mail = app.follow(3000).findViewById(R.id.layout_settings_mail_info)
                .findViewById(R.id.taxophone_checkbox_switch);
        assertTrue(app.runUntil(mail::isChecked, 5000));
    }
}
