/*
 * Passes Firebase messaging callbacks on to the app: every received message goes to the
 * PushManager singleton. Every new token is stored in the push preferences through a fresh
 * FcmTokenManager.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.zenrenix.taxophone.push.PushManager;

/**
 * Receives the app's FCM messages and token changes (action com.google.firebase.MESSAGING_EVENT).
 */
public class FcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        PushManager.getInstance().handleFcmMessage(message);
    }

    @Override
    public void onNewToken(String token) {
        new FcmTokenManager().saveToken(token);
    }
}
