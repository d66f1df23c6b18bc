/*
 * Static setters that fill each provider dependency of AboutPresenterImpl by writing straight to
 * its public fields. Each call overwrites the previous value, and none of them checks the target
 * or the value for null.
 */
package ru.zenrenix.taxophone.ui.about;

import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.guides.GuidesProvider;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.settings.GroupManager;

public final class AboutPresenterInjector {
  /**
   * This field also backs getNavigator, which returns the same analytics tracker.
   */
  public static void setAnalyticsProvider(AboutPresenterImpl target, AnalyticsTracker analyticsProvider) {
    target.analyticsProvider = analyticsProvider;
  }
  public static void setGuidesProvider(AboutPresenterImpl target, GuidesProvider guidesProvider) {
    target.guidesProvider = guidesProvider;
  }
  public static void setLoggingProvider(AboutPresenterImpl target, Logger loggingProvider) {
    target.loggingProvider = loggingProvider;
  }
  public static void setTaxiCompanyProvider(AboutPresenterImpl target,
      TaxiCompanyProvider taxiCompanyProvider) {
    target.taxiCompanyProvider = taxiCompanyProvider;
  }
  public static void setVtmGroupProvider(AboutPresenterImpl target, GroupManager vtmGroupProvider) {
    target.vtmGroupProvider = vtmGroupProvider;
  }
}
