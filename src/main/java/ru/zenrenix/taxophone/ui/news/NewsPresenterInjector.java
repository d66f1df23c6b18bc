/*
 * Static setters that each write one collaborator into one field of a NewsPresenter2 instance.
 * Each setter stores exactly what it is given, null included, and checks nothing. The setters do
 * not depend on one another and may run in any order. A field whose setter has not run keeps
 * whatever value NewsPresenter2 itself gives it.
 */
package ru.zenrenix.taxophone.ui.news;

import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.guides.GuidesProvider;
import ru.zenrenix.taxophone.core.location.LocationProvider;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.news.NewsRepository;
import ru.zenrenix.taxophone.push.PushManager;
import ru.zenrenix.taxophone.settings.GroupManager;

/**
 * Assigns the news presenter's public dependency fields.
 */
public final class NewsPresenterInjector {
    /**
     * Field and parameter names differ from their types: the Logger goes into loggingProvider and
     * the GroupManager into vtmGroupProvider, so wire by type.
     */
    public static void setLoggingProvider(NewsPresenter2 instance, Logger loggingProvider) {
        instance.loggingProvider = loggingProvider;
    }

    public static void setNewsProvider(NewsPresenter2 instance, NewsRepository newsProvider) {
        instance.newsProvider = newsProvider;
    }

    public static void setVtmGroupProvider(NewsPresenter2 instance, GroupManager vtmGroupProvider) {
        instance.vtmGroupProvider = vtmGroupProvider;
    }

    public static void setAnalyticsProvider(NewsPresenter2 instance, AnalyticsTracker analyticsProvider) {
        instance.analyticsProvider = analyticsProvider;
    }

    public static void setGuidesProvider(NewsPresenter2 instance, GuidesProvider guidesProvider) {
        instance.guidesProvider = guidesProvider;
    }

    public static void setPushProvider(NewsPresenter2 instance, PushManager pushProvider) {
        instance.pushProvider = pushProvider;
    }

    public static void setLocationProvider(NewsPresenter2 instance, LocationProvider locationProvider) {
        instance.locationProvider = locationProvider;
    }
}
