package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.dialogs.ClearProfileDialog;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthStorage;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;

/**
 * Registration by phone and SMS code, typed on the keypad, from the start, at a company that requires it (a wrong
 * code first, then a new one), then after a new launch the user in the main screen's drawer, the profile opened
 * from it, and log out; then the top-bar back on the empty form starts the main screen once.
 */
public class AuthTest extends AppTest {

    @Before
    public void prepare() {
        backend.requireRegistration();
    }

    @Test
    public void registersByPhoneAndSmsCode() throws Exception {
        app.launch();
        app.follow(5000);
        assertTrue(app.tap("Ufa"));
        Activity auth = app.follow(8000);
        assertEquals(AuthActivity.class, auth.getClass());

        ((TextView) auth.findViewById(R.id.auth_view_name_value)).setText("Ivan Petrov");
        TextView phone = auth.findViewById(R.id.auth_view_phone_value);
        phone.requestFocus();
        phone.append("900555");
        assertTrue(app.visibleTexts().contains("Your data serves your orders only."));
        assertTrue(app.tap("I accept the privacy policy"));
        // a short phone fails the company's pattern
        assertFalse(auth.findViewById(R.id.auth_view_start_auth).isEnabled());
        phone.append("6677");
        assertEquals("+7 (900) 555-66-77", phone.getText().toString());
        assertTrue(auth.findViewById(R.id.auth_view_start_auth).isEnabled());
        assertTrue(app.tap("Continue without SMS"));
        assertTrue(app.runUntil(() -> backend.smsCode("79005556677") != null, 5000));
        assertTrue(app.runUntil(() -> app.visibleTexts().contains("Enter the code sent to +7 (900) 555-66-77"), 5000));
        String code = backend.smsCode("79005556677");

        // a wrong code: the cells are cleared, the code's error blinks with the offer of a new code, and the user
        // stays unregistered on the code screen, with the keypad open to type again
        enter(auth, code.equals("1111") ? "2222" : "1111");
        assertTrue(app.runUntil(() -> digits(auth).isEmpty(), 5000));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Send a new code"), 5000));
        assertTrue(auth.findViewById(R.id.auth_view_button_0).isEnabled());
        assertTrue(AuthStorage.getAuthToken() == null || AuthStorage.getAuthToken().isEmpty());
        assertEquals(auth, app.current());

        // a new code, offered once the minute since the first is over, starts a new minute
        View next = auth.findViewById(R.id.auth_view_end_auth);
        assertTrue(app.runUntil(next::isEnabled, 70000));
        app.touch(next);
        assertTrue(app.screen(), app.runUntil(() -> !next.isEnabled(), 5000));

        // the code from the SMS: a token, and the app starts again with the client loaded
        enter(auth, backend.smsCode("79005556677"));
        assertEquals(PrivacyVersionUpdatedActivity.class, app.follow(8000).getClass());
        assertNotNull(AuthStorage.getAuthToken());
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        assertEquals("Ivan Petrov", client.getName());
        assertEquals("79005556677", client.getPhone().replaceAll("\\D", ""));

        // after a new launch, the main screen's drawer shows the user, and its header opens the profile
        assertTrue(app.tap("I accept the privacy policy"));
        assertEquals(MainActivity.class, app.follow(8000).getClass());
        app.current().finish();
        GroupManager.getInstance().reset(); // the choices and the sign-in in memory are gone, as in a new process
        AuthManager.getInstance().setAuthenticated(false);
        app.launch();
        Activity main = app.followTo(MainActivity.class, 20000);
        assertEquals(MainActivity.class, main.getClass());
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        assertTrue(app.visibleTexts().containsAll(Arrays.asList("Ivan Petrov", "+79005556677")));
        main.findViewById(R.id.menu_header_clickable).performClick();
        assertEquals(AuthActivity.class, app.follow(8000).getClass());
        assertEquals("Ivan Petrov", ((TextView) app.current().findViewById(R.id.auth_view_user_name_info_value)).getText().toString());

        // log out: the profile's top-bar action, confirmed, clears the user, and the app starts anonymous
        app.run(300);
        app.current().findViewById(R.id.action).performClick();
        assertTrue(app.runUntil(() -> app.dialogFragment() instanceof ClearProfileDialog, 3000));
        assertTrue(app.tap("Yes"));
        assertEquals(AuthActivity.class, app.follow(8000).getClass());
        assertTrue(app.visibleTexts().contains("Continue without SMS"));
        assertEquals("", AuthStorage.getAuthToken());
        assertEquals("", AuthStorage.getUserName());

        // the top bar's back on the empty form leaves it, starting the main screen once
        Activity form = app.current();
        app.touch(form.findViewById(R.id.top_bar_back_button_image_view));
        assertTrue(form.isFinishing());
        int started = 0;
        for (Intent intent; (intent = shadowOf(form).getNextStartedActivity()) != null; ) {
            started += MainActivity.class.getName().equals(intent.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, started);
    }

    private void enter(Activity auth, String code) {
        for (char digit : code.toCharArray()) {
            app.touch(auth.findViewById(auth.getResources().getIdentifier("auth_view_button_" + digit, "id",
                    auth.getPackageName())));
        }
    }

    private static String digits(Activity auth) {
        StringBuilder out = new StringBuilder();
        for (int id : new int[] {R.id.auth_view_digit_0, R.id.auth_view_digit_1, R.id.auth_view_digit_2,
                R.id.auth_view_digit_3}) {
            out.append(((TextView) auth.findViewById(id)).getText());
        }
        return out.toString();
    }
}
