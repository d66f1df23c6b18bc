package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.push.PushManager;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;

/** From the start to the main screen, the drawer's Settings, the push switch and the language choice: the app switches to it. */
public class SettingsTest extends AppTest {

    @Test
    public void choosingTatarInSettingsRestartsTheMainScreenInTatar() throws Exception {
        app.openDrawer((MainActivity) app.toMainScreen("Kazan", "City Taxi Ltd"));
        assertTrue(app.tap("Settings"));
        assertEquals(app.screen(), SettingsActivity.class, app.follow(3000).getClass());

        // the push switch takes effect at once
        boolean push = PushManager.getInstance().isPushNotificationsAvailable();
        assertTrue(app.tap("Notifications"));
        assertEquals(!push, PushManager.getInstance().isPushNotificationsAvailable());

        // the finger lands on the cover view laid over the "Language" row
        assertTrue(app.screen(), app.visibleTexts().contains("Language"));
        app.current().findViewById(R.id.layout_settings_change_language_clickable).performClick();
        assertEquals(SelectLangActivity.class, app.follow(3000).getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Татарча"), 5000));
        assertTrue(app.tap("Татарча"));

        assertEquals(MainActivity.class, app.follow(10000).getClass());
        assertEquals("tt", LocaleProvider.getInstance().getLanguageCode());
        assertEquals("tt", app.current().getResources().getConfiguration().locale.getLanguage());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Утыру адресы"), 5000));
    }
}
