package ru.zenrenix.taxophone.ui.news;

import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.mvp.base.BasePresenter;

/**
 * loadNews fills the attached view; getAnalytics is used for screen logging.
 */
public interface NewsPresenter extends BasePresenter<NewsViewContract> {
    AnalyticsTracker getAnalytics();

    /**
     * With refresh the list is asked from the server, else read from the local store. Filter 1
     * shows only actions; any other value shows everything.
     */
    void loadNews(boolean refresh, int filter);
}
