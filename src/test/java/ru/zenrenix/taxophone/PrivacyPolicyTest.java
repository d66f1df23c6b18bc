package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.dialogs.CityOfferDialog;
import ru.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMessagingService;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;

/**
 * A client signed in earlier with City Taxi, whose stored policy version is older than the company's: a push
 * from another company, tapped while the app is not running, offers to switch to it; after the switch the
 * updated policy holds the client until accepted (back does nothing), and once accepted it does not show again.
 */
public class PrivacyPolicyTest extends AppTest {

    @Test
    public void anotherCompanysPushSwitchesAndTheNewPolicyIsAcceptedOnce() throws Exception {
        signIn("79001112233", 1, "city_taxi");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // Volga Express's dispatcher writes; the client taps the notification
        Bundle payload = new Bundle();
        payload.putString("type", "client_order_message");
        payload.putString("body", "Your car will be there at 9:00");
        payload.putString("vtm_key", "volga_express");
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(new RemoteMessage(payload));
        app.run(500);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        ActivityController<PushActivity> push = Robolectric.buildActivity(PushActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent()).setup();
        // the app was not running: the push screen hands over to the start and ends, as Android ends it
        Intent start = shadowOf(push.get()).getNextStartedActivity();
        assertTrue(push.get().isFinishing());
        push.destroy();
        app.open(start, InitialActivity.class);
        assertTrue(app.screen(), app.runUntil(() -> app.dialogFragment() instanceof CityOfferDialog, 10000));
        assertTrue(app.tap("Yes"));

        // the app restarts with Volga Express and holds the client on the updated policy
        assertEquals(PrivacyVersionUpdatedActivity.class, app.follow(10000).getClass());
        assertEquals("volga_express", GroupManager.getInstance().getVtmKey());
        assertTrue(app.screen(), app.visibleTexts().contains("Your data serves your orders only."));
        app.current().onBackPressed();
        assertTrue(!app.current().isFinishing());
        assertTrue(app.tap("I accept the privacy policy"));
        assertEquals(MainActivity.class, app.follow(10000).getClass());
        assertEquals(1, PreferenceStore.getIntOrDefault("PrivacyPolicyVersion", 0));

        app.launch();
        assertEquals(MainActivity.class, app.follow(10000).getClass());
    }
}
