package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;

import ru.zenrenix.taxophone.dialogs.AuthViewModel;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;

/**
 * From the start, at a company that requires registration: a second code asked for within the minute gets the
 * app's "too frequent" answer, after the minute it is sent; signed in with it, the user renames themself in the
 * profile, and the new name reaches the backend and the drawer.
 */
public class ProfileTest extends AppTest {

    private static final String CODE_SCREEN = "Enter the code sent to +7 (900) 555-77-88";

    @Before
    public void prepare() {
        backend.requireRegistration();
    }

    @Test
    public void resendWaitsForTheTimerAndANewNameReachesTheBackend() throws Exception {
        app.launch();
        app.follow(5000);
        assertTrue(app.tap("Ufa"));
        Activity auth = app.follow(8000);
        assertEquals(AuthActivity.class, auth.getClass());
        ((TextView) auth.findViewById(R.id.auth_view_name_value)).setText("Oleg Sokolov");
        TextView phone = auth.findViewById(R.id.auth_view_phone_value);
        phone.requestFocus();
        phone.append("9005557788");
        assertTrue(app.tap("I accept the privacy policy"));
        assertTrue(app.tap("Continue without SMS"));
        assertTrue(app.runUntil(() -> app.visibleTexts().contains(CODE_SCREEN), 5000));
        String first = backend.smsCode("79005557788");

        // back to the form and asking again within the minute: the app's own answer, and no new code
        auth.onBackPressed();
        app.run(500);
        assertTrue(app.tap("Continue without SMS"));
        assertTrue(app.runUntil(() -> app.dialogFragment() instanceof AuthViewModel, 3000));
        assertTrue(app.visibleTexts().contains("Too many attempts. Try again later."));
        assertTrue(app.tap("OK"));
        assertFalse(app.visibleTexts().contains(CODE_SCREEN));
        assertEquals(first, backend.smsCode("79005557788"));

        // once the minute is over the new code is sent
        app.run(60000);
        assertTrue(app.tap("Continue without SMS"));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains(CODE_SCREEN), 5000));
        String code = backend.smsCode("79005557788");
        for (char digit : code.toCharArray()) {
            app.touch(auth.findViewById(auth.getResources().getIdentifier("auth_view_button_" + digit, "id",
                    auth.getPackageName())));
        }
        app.follow(8000);
        assertTrue(app.tap("I accept the privacy policy"));
        MainActivity main = (MainActivity) app.follow(8000);

        // the profile from the drawer: a new name, applied, reaches the backend and comes back in the drawer
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        main.findViewById(R.id.menu_header_clickable).performClick();
        Activity profile = app.follow(8000);
        assertEquals(AuthActivity.class, profile.getClass());
        app.run(300);
        ((TextView) profile.findViewById(R.id.auth_view_user_name_info_value)).setText("Oleg Sokolov-Bely");
        assertTrue(app.tap("Apply"));
        assertTrue(app.runUntil(() -> "Oleg Sokolov-Bely".equals(name(backend.client("79005557788"))), 5000));
        assertEquals(app.screen(), MainActivity.class, app.follow(10000).getClass());
        main = (MainActivity) app.current();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        assertTrue(app.screen(), app.visibleTexts().contains("Oleg Sokolov-Bely"));
    }

    private static String name(com.google.gson.JsonObject client) {
        return client != null && client.has("name") ? client.get("name").getAsString() : null;
    }
}
