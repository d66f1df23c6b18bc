/*
 * Stores the push-availability switch and the push token in PreferenceStore under fixed keys.
 */
package ru.zenrenix.taxophone.push.util;

import ru.zenrenix.taxophone.core.preferences.PreferenceStore;

public class PushPreferences {
    public static void setPushNotificationsAvailable(boolean value) {
        PreferenceStore.putBoolean("PushNotificationsAvailable", value);
    }

    public static boolean isPushNotificationsAvailable() {
        // Availability defaults to true until a value has been stored.
        return PreferenceStore.getBoolean("PushNotificationsAvailable", true);
    }

    public static String getPushToken() {
        return PreferenceStore.getString("PushToken");
    }

    public static void setPushToken(String token) {
        PreferenceStore.putString("PushToken", token);
    }
}
