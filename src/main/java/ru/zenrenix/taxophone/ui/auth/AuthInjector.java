/*
 * Static setters that each write one dependency straight into a field of an AuthPresenter2, so an
 * injection component can fill the presenter from outside instead of through its constructor. Each
 * method is a single assignment with no null check: passing null leaves the field null for
 * whatever reads it later. The presenter's fields must be visible from this package for these
 * assignments to compile, so renaming or hiding one of them breaks the matching setter here.
 */
package ru.zenrenix.taxophone.ui.auth;

import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.settings.GroupManager;

public final class AuthInjector {
    public static void setAnalyticsProvider(ru.zenrenix.taxophone.ui.auth.AuthPresenter2 injectionTarget,
                                            AnalyticsTracker dependency) {
        injectionTarget.analyticsProvider = dependency;
    }

    /**
     * Fills the presenter's authProvider field with the given AuthManager.
     */
    public static void setRouter(ru.zenrenix.taxophone.ui.auth.AuthPresenter2 injectionTarget,
                                 AuthManager dependency) {
        injectionTarget.authProvider = dependency;
    }

    /**
     * Fills clientInfoProvider with the ClientInfoProvider argument.
     */
    public static void setSettings(ru.zenrenix.taxophone.ui.auth.AuthPresenter2 injectionTarget,
                                   ClientInfoProvider dependency) {
        injectionTarget.clientInfoProvider = dependency;
    }

    /**
     * Fills localeProvider with the LocaleProvider argument.
     */
    public static void setDataSource(ru.zenrenix.taxophone.ui.auth.AuthPresenter2 injectionTarget,
                                     LocaleProvider dependency) {
        injectionTarget.localeProvider = dependency;
    }

    /**
     * Fills loggingProvider with the Logger argument.
     */
    public static void setSessionProvider(ru.zenrenix.taxophone.ui.auth.AuthPresenter2 injectionTarget,
                                          Logger dependency) {
        injectionTarget.loggingProvider = dependency;
    }

    public static void setTaxiCompanyProvider(ru.zenrenix.taxophone.ui.auth.AuthPresenter2 injectionTarget,
                                              TaxiCompanyProvider dependency) {
        injectionTarget.taxiCompanyProvider = dependency;
    }

    public static void setVtmGroupProvider(ru.zenrenix.taxophone.ui.auth.AuthPresenter2 injectionTarget,
                                           GroupManager dependency) {
        injectionTarget.vtmGroupProvider = dependency;
    }

}
