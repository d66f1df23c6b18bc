/*
 * Static setters that write the collaborator fields of SettingsPresenter2 directly, one setter per
 * field, so an injection component can fill the presenter from outside its class. Each one
 * overwrites the field with no check, so a null provider only fails later, when the presenter
 * first uses it.
 */
package ru.zenrenix.taxophone.ui.settings;

import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.push.PushManager;
import ru.zenrenix.taxophone.settings.GroupManager;

public final class SettingsPresenterInjector {

	/**
	 * The presenter reads these fields through its getters at call time, so the setters may run in
	 * any order as long as all finish before first use.
	 */
	public static void setAnalyticsProvider(SettingsPresenter2 presenter, AnalyticsTracker provider) {
		presenter.analyticsProvider = provider;
	}

	public static void setAuthProvider(SettingsPresenter2 presenter, AuthManager provider) {
		presenter.authProvider = provider;
	}

	public static void setClientProvider(SettingsPresenter2 presenter, ClientInfoProvider provider) {
		presenter.clientProvider = provider;
	}

	public static void setLocaleProvider(SettingsPresenter2 presenter, LocaleProvider provider) {
		presenter.localeProvider = provider;
	}

	public static void setLoggingProvider(SettingsPresenter2 presenter, Logger provider) {
		presenter.loggingProvider = provider;
	}

	public static void setPushProvider(SettingsPresenter2 presenter, PushManager provider) {
		presenter.pushProvider = provider;
	}

	public static void setSettingsProvider(SettingsPresenter2 presenter, TaxiCompanyProvider provider) {
		presenter.settingsProvider = provider;
	}

	public static void setVtmGroupProvider(SettingsPresenter2 presenter, GroupManager provider) {
		presenter.vtmGroupProvider = provider;
	}
}
