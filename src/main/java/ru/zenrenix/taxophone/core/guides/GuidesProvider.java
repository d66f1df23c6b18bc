/*
 * Answers whether to show the guides: the pager adapter's page list decides if any exist, and a
 * preference flag set by markShown stops the automatic display once they are seen.
 */
package ru.zenrenix.taxophone.core.guides;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.view.adapters.GuidesPagerAdapter;

/**
 * First-run guides: enabled when the app ships guide pages, shown automatically until they have
 * been seen once.
 */
public class GuidesProvider {
    private static GuidesProvider instance;

    private GuidesProvider() {
    }

    public static synchronized GuidesProvider getInstance() {
        if (instance == null) {
            instance = new GuidesProvider();
        }
        return instance;
    }

    public boolean isEnabled() {
        return !GuidesPagerAdapter.findPages(TaxophoneApplication.getApplication()).isEmpty();
    }

    public boolean shouldShowGuides() {
        // The flag defaults to false, so a fresh install or cleared preferences shows the guides
        // again.
        return !PreferenceStore.getBoolean("GuidesShown", false);
    }

    public void markShown() {
        PreferenceStore.putBoolean("GuidesShown", true);
    }
}
