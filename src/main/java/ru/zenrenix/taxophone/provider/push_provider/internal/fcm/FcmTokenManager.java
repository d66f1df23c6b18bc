package ru.zenrenix.taxophone.provider.push_provider.internal.fcm;

import com.google.firebase.messaging.FirebaseMessaging;

import ru.zenrenix.taxophone.push.util.PushPreferences;

/**
 * Keeps the FCM token in the PushToken preference. resetToken drops the current token and asks
 * FCM for a new one, so a new sign-in does not get the pushes of the previous one.
 */
public class FcmTokenManager {

    public void resetToken() {
        PushPreferences.setPushToken(null);
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.deleteToken()
                .addOnCompleteListener(deleted -> messaging.getToken().addOnSuccessListener(this::saveToken));
    }

    public void saveToken(String token) {
        PushPreferences.setPushToken(token);
    }
}
