package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMessagingService;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * A signed-in client: a route link and another company's invitation link open the app;
 * pushes (as FCM delivers them to the app's service) about the order, the driver's chat and news show in their
 * channels and open their screens when tapped; with notifications off in settings, none shows. At the own company
 * (Ufa Motor) an invitation link is taken and shown on the Promo code screen, another refused once one is recorded;
 * in a new process a push's tap only hands over to the start screen.
 */
public class PushAndLinksTest extends AppTest {

    private final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void linksAndPushesOpenTheirScreens() throws Exception {
        String token = signIn("79001112233", 1, "city_taxi");
        PreferenceStore.putString("PhoneNumber", "+79001112233");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // a route link: the main screen opens with its pickup and destination
        openLink("https://localhost/?t=ct&from_str=Bauman%20St%201&from_coord=55.79,49.115&to_str=Kremlin&to_coord=55.799,49.106");
        assertTrue(app.tap("I accept the privacy policy"));
        assertEquals(MainActivity.class, app.follow(10000).getClass());
        assertTrue(app.screen(), app.visibleTexts().contains("Bauman St 1"));
        assertEquals("Kremlin", OrderManager.getInstance().getDestinationAddress().getTitle());

        // an invitation of another company: the warning names it and its cities
        openLink("https://localhost/?t=r&rc=VOLGA5&vk=volga_express");
        assertTrue(app.screen(), app.visibleTexts().contains("This invitation is for Volga Express. It works with: Kazan, Samara."));
        assertTrue(app.tap("OK"));

        // notifications switched off in settings: a push shows nothing
        app.openDrawer((MainActivity) app.current());
        assertTrue(app.tap("Settings"));
        assertEquals(SettingsActivity.class, app.follow(3000).getClass());
        assertTrue(app.tap("Notifications"));
        push("type", "orderState", "order_id", "1", "state", "crew_assigned", "msg", "A car is on its way");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(app.tap("Notifications"));

        // an active order: its state push shows in the order channel, and its tap opens the order's screen
        long orderId = placeOrder(token, "city_taxi", "Bauman St, 1", 55.79, 49.115);
        assertEquals("crew_assigned", backend.advanceOrder(orderId));
        app.launch();
        assertEquals(SelectCrewActivity.class, app.follow(10000).getClass());
        push("type", "orderState", "order_id", String.valueOf(orderId), "state", "crew_assigned",
                "msg", "A car is on its way", "vtm_key", "city_taxi");
        assertEquals(SelectCrewActivity.class, tap("ORDER_CHANNEL_ID", "A car is on its way").getClass());
        assertEquals(orderId, OrderManager.getInstance().getCurrentOrderId());

        // the car has arrived and the driver writes: the chat push opens the order's chat, not its end
        assertEquals("crew_at_place", backend.advanceOrder(orderId));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("The car is waiting for you"), 15000));
        backend.driverSays(orderId, "I am at the entrance");
        push("type", "chat_message", "order_id", String.valueOf(orderId), "msg", "I am at the entrance",
                "vtm_key", "city_taxi");
        assertEquals(SelectCrewActivity.class, tap("CHAT_CHANNEL_ID", "I am at the entrance").getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("I am at the entrance"), 5000));

        // the trip goes on, a push for each state: each opens the order's screen again; at its cost the order's
        // screen opens the finish screen, and the push tapped then brings that one forward, which shows the trip
        app.endFinishedActivities(); // the order's screen, once finished, stops polling as on a device
        for (String state : List.of("client_inside", "calc_completed")) {
            assertEquals(state, backend.advanceOrder(orderId));
            push("type", "orderState", "order_id", String.valueOf(orderId), "state", state, "msg", state,
                    "vtm_key", "city_taxi");
            if (state.equals("calc_completed")) {
                assertEquals(FinishOrderActivity.class, app.followTo(FinishOrderActivity.class, 15000).getClass());
            }
            tap("ORDER_CHANNEL_ID", state);
        }
        assertEquals(FinishOrderActivity.class, app.current().getClass());
        assertEquals(1, app.opened(FinishOrderActivity.class));
        assertTrue(app.screen(), app.visibleTexts().containsAll(List.of("Trip finished", "Cash", "150.00")));

        // the company's news: its push is stored and opens the news
        long newsId = backend.addNews("Night tariff", "Rides after midnight cost less.", false, "");
        push("type", "client_news", "news_id", String.valueOf(newsId), "header", "Night tariff",
                "body", "Rides after midnight cost less.", "msg", "News", "tm_key", "city_taxi",
                "create_time", "20240401120000", "valid_date", "20991231", "is_action", "false");
        assertEquals(NewsActivity.class, tap("NEWS_CHANNEL_ID", "Night tariff").getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Night tariff"), 5000));

        // the same user at Ufa Motor, in a new process: the own company's invitation, with none used, is taken with no
        // warning, and the Promo code screen shows it
        GroupManager.getInstance().reset();
        signIn("79001112233", 3, "ufa_motor");
        openLink("https://localhost/?t=r&rc=SUN55&vk=ufa_motor");
        app.openDrawer((MainActivity) app.current());
        assertFalse(app.screen(), app.visibleTexts().toString().contains("has already been used"));
        assertTrue(app.tap("Payment methods"));
        assertEquals(PaymentOptionsActivity.class, app.follow(3000).getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("Promo code"), 5000));
        assertTrue(app.tapButton("Promo code"));
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("SUN55"), 5000));

        // once the backend has recorded another invitation, a new one is refused by its name
        backend.recordInvitation("79001112233", "OLGA3");
        openLink("https://localhost/?t=r&rc=MOON77&vk=ufa_motor");
        assertTrue(app.screen(), app.visibleTexts().contains("Promo code MOON77 has already been used."));

        // in a new process, a push's tap hands over to the start screen, and nothing else opens over it
        GroupManager.getInstance().reset();
        push("type", "client_news", "news_id", String.valueOf(newsId), "header", "Night tariff",
                "body", "Rides after midnight cost less.", "msg", "News", "tm_key", "city_taxi",
                "create_time", "20240401120000", "valid_date", "20991231", "is_action", "false");
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the steps above started is behind
        }
        Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        app.open(tapped, Class.forName(tapped.getComponent().getClassName()).asSubclass(Activity.class));
        app.run(5000);
        assertEquals(InitialActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private void openLink(String link) {
        app.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), InitialActivity.class);
        app.follow(10000);
    }

    /** FCM hands the message to the app's messaging service, as the platform builds it from the payload. */
    private void push(String... keysAndValues) {
        Bundle payload = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            payload.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(new RemoteMessage(payload));
        app.run(500);
    }

    /** Taps the only notification shown, in the channel and with the text; returns the screen reached. */
    private Activity tap(String channel, String text) throws Exception {
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals(channel, notification.getChannelId());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        notifications.cancelAll();
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        app.open(intent, Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class));
        return app.follow(10000);
    }
}
