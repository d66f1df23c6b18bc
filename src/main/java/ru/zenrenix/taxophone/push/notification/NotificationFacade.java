/*
 * Thin entry point to NotificationDisplay. Clearing and local messages pass straight through,
 * while remote messages are shown only when the stored push-availability setting is on.
 */
package ru.zenrenix.taxophone.push.notification;

import com.google.firebase.messaging.RemoteMessage;

import ru.zenrenix.taxophone.push.PushManager;

public class NotificationFacade {

    private final NotificationDisplay displayer = new NotificationDisplay();

    public void clearNotifications() {
        displayer.cancelAll();
    }

    public void showLocalMessage(String messageType, String text) {
        displayer.showLocalMessage(messageType, text);
    }

    public void handleMessage(RemoteMessage message) {
        // With the setting off, the finished-order report inside handleMessage is skipped as well.
        if (PushManager.getInstance().isPushNotificationsAvailable()) {
            displayer.handleMessage(message);
        }
    }
}
