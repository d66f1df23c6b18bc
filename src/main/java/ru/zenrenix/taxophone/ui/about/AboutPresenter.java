/*
 * Presenter contract for the about screen, adding init, start and access to the analytics tracker.
 */
package ru.zenrenix.taxophone.ui.about;

import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.mvp.base.BasePresenter;

public interface AboutPresenter extends BasePresenter<AboutViewContract> {

    void init();

    void start();

    AnalyticsTracker getNavigator();
}
