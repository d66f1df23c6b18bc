package ru.zenrenix.taxophone.news.data;

import ru.zenrenix.taxophone.core.preferences.PreferenceStore;

/**
 * Keys are per section: the base name followed by the section key, as in "unread_news_num" + key.
 */
public class NewsPreferences {

    public static void removeNewsVersion(String key) {
        PreferenceStore.remove("news_version" + key);
    }

    /**
     * Never goes below zero. At 0, nothing is written.
     */
    public static void decrementUnread(String key) {
        long currentCount = PreferenceStore.getLong("unread_news_num" + key, 0);
        if (currentCount > 0) {
            PreferenceStore.putLong("unread_news_num" + key, currentCount - 1);
        }
    }

    public static int getNewsVersion(String key) {
        return PreferenceStore.getInt("news_version" + key);
    }

    public static long getUnreadCount(String key) {
        return PreferenceStore.getLong("unread_news_num" + key, 0);
    }

    /**
     * Read-then-write with no upper bound. A missing count starts from 0.
     */
    static void incrementUnread(String key) {
        long currentCount = PreferenceStore.getLong("unread_news_num" + key, 0);
        PreferenceStore.putLong("unread_news_num" + key, currentCount + 1);
    }

    public static void setUnreadCount(long count, String key) {
        PreferenceStore.putLong("unread_news_num" + key, count);
    }

    public static void setNewsVersion(int version, String key) {
        PreferenceStore.putInt("news_version" + key, version);
    }

    static void saveUnreadCount(long count, String key) {
        PreferenceStore.putLong("unread_news_num" + key, count);
    }
}
