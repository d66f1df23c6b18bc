/*
 * Presenter driven by SettingsActivity: initialize after the screen is attached, resume then
 * refresh on each resume, and getRouter for screen logging.
 */
package ru.zenrenix.taxophone.ui.settings;

import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.mvp.base.BasePresenter;

public interface SettingsPresenter extends BasePresenter<SettingsScreen> {
    AnalyticsTracker getRouter();

    void initialize();

    void resume();

    void refresh();
}
