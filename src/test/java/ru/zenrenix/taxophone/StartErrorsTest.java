package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import android.content.Context;

import androidx.core.content.pm.PackageInfoCompat;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.dialogs.ClientNotRegisteredDialog;
import ru.zenrenix.taxophone.dialogs.DeprecatedVersionDialog;
import ru.zenrenix.taxophone.dialogs.StartMobileAppDialog;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * The start's refusals for a user who signed in earlier (the app keeps the token and the chosen city and
 * company): the backend's codes 117 and 121 to the client info, and an app version the company no longer serves.
 */
public class StartErrorsTest extends AppTest {

    /** Launches the app as the client with the phone, signed in earlier, in Ufa with Ufa Motor; returns the dialog. */
    private Object launchSignedIn(String phone) {
        signIn(phone, 3, "ufa_motor");
        app.launch();
        assertTrue(app.runUntil(() -> app.dialogFragment() != null, 10000));
        assertEquals(InitialActivity.class, app.current().getClass());
        return app.dialogFragment();
    }

    @Test
    public void aBlockedClientGetsTheBlockedDialog() {
        assertTrue(launchSignedIn("+7 900 222-33-44") instanceof ClientNotRegisteredDialog);
        assertTrue(app.visibleTexts().contains("Your account is blocked. Please call the dispatcher."));
    }

    @Test
    public void aClientNotAllowedToUseTheAppGetsItsDialogAndTheAppCloses() {
        assertTrue(launchSignedIn("+7 900 333-44-55") instanceof StartMobileAppDialog);
        assertTrue(app.visibleTexts().contains("Ordering from the app is not available for your account."));
        assertTrue(app.tap("OK"));
        assertTrue(app.current().isFinishing());
    }

    @Test
    public void anOldAppVersionGetsTheUpdateDialog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long version = PackageInfoCompat.getLongVersionCode(
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        backend.requireAppVersion(version + 1);
        assertTrue(launchSignedIn("+7 900 111-22-33") instanceof DeprecatedVersionDialog);
        assertTrue(app.visibleTexts().containsAll(Arrays.asList(
                "This version of the app is no longer supported. Please update it.", "Update", "Exit")));
        assertTrue(app.tap("Exit"));
        assertTrue(app.current().isFinishing());
    }
}
