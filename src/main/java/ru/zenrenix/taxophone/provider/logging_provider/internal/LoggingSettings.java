/*
 * Reads and writes the logging switch in PreferenceStore under the IsLoggingEnabled key, and reads
 * a separate sig flag; both read false when nothing is stored.
 */
package ru.zenrenix.taxophone.provider.logging_provider.internal;

import ru.zenrenix.taxophone.core.preferences.PreferenceStore;

@SuppressWarnings("WeakerAccess")
public class LoggingSettings {
    public static boolean isLoggingEnabled() {
        return PreferenceStore.getBoolean("IsLoggingEnabled", false);
    }

    public static void setLoggingEnabled(boolean isLoggingEnabled) {
        PreferenceStore.putBoolean("IsLoggingEnabled", isLoggingEnabled);
    }


    public static boolean isSigEnabled() {
        return PreferenceStore.getBoolean("sig", false);
    }
}
