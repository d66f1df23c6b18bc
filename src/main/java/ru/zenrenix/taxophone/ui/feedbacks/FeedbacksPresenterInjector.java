/*
 * Static setters the injection component calls to fill FeedbacksPresenterImpl's provider fields.
 * These run inside the presenter's constructor through injectDependencies, so each field is set
 * before any other method runs. Each is a single assignment with no null check.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.settings.GroupManager;

public final class FeedbacksPresenterInjector {

    public static void setAnalyticsProvider(FeedbacksPresenterImpl injectionTarget, AnalyticsTracker dependency) {
        injectionTarget.analyticsProvider = dependency;
    }

    public static void setTaxiCompanyProvider(FeedbacksPresenterImpl injectionTarget, TaxiCompanyProvider dependency) {
        injectionTarget.taxiCompanyProvider = dependency;
    }

    public static void setVtmGroupProvider(FeedbacksPresenterImpl injectionTarget, GroupManager dependency) {
        injectionTarget.vtmGroupProvider = dependency;
    }
}
