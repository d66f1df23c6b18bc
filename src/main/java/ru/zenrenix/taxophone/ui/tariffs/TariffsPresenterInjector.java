/*
 * Static setters that assign the analytics tracker, taxi company provider and group manager to
 * TariffsPresenterImpl's public fields. The presenter reads these fields only through its require
 * methods, so getRouter and loadTariffs depend on these values being in place.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.settings.GroupManager;

public final class TariffsPresenterInjector {
    public static void setRouter(TariffsPresenterImpl tariffsPresenterImpl, AnalyticsTracker analyticsTracker) {
        tariffsPresenterImpl.router = analyticsTracker;
    }

    public static void setTaxiCompanyProvider(TariffsPresenterImpl tariffsPresenterImpl, TaxiCompanyProvider taxiCompanyProvider) {
        tariffsPresenterImpl.taxiCompanyProvider = taxiCompanyProvider;
    }

    public static void setVtmGroupProvider(TariffsPresenterImpl tariffsPresenterImpl, GroupManager groupManager) {
        tariffsPresenterImpl.vtmGroupProvider = groupManager;
    }
}
