/*
 * Presenter contract for the feedback screen: exposes analytics for screen logging and refreshes
 * the attached view.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.mvp.base.BasePresenter;

public interface FeedbacksPresenter extends BasePresenter<FeedbacksMvpView> {
    AnalyticsTracker getAnalytics();

    void updateView();
}
