/*
 * Builds the UI injection graph once, at construction, from the app's singleton services, and
 * keeps it for callers of getComponent. buildComponent fetches each service through its
 * getInstance method, wraps it in its matching module, wraps the given Context in a ContextModule,
 * and passes them all to the DaggerUiComponent builder. Every presenter or adapter injected
 * through the returned UiInjector is served by providers built from these modules.
 */
package ru.zenrenix.taxophone.di;

import android.content.Context;

import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.core.guides.GuidesProvider;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.core.location.LocationProvider;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.news.NewsRepository;
import ru.zenrenix.taxophone.push.PushManager;
import ru.zenrenix.taxophone.di.context.ContextModule;
import ru.zenrenix.taxophone.di.component.DaggerUiComponent;
import ru.zenrenix.taxophone.di.component.UiInjector;
import ru.zenrenix.taxophone.di.module.AnalyticsProviderModule;
import ru.zenrenix.taxophone.di.module.AuthProviderModule;
import ru.zenrenix.taxophone.di.module.ClientInfoProviderModule;
import ru.zenrenix.taxophone.di.module.GuidesProviderModule;
import ru.zenrenix.taxophone.di.module.LocaleProviderModule;
import ru.zenrenix.taxophone.di.module.LocationProviderModule;
import ru.zenrenix.taxophone.di.module.LoggingProviderModule;
import ru.zenrenix.taxophone.di.module.NewsProviderModule;
import ru.zenrenix.taxophone.di.module.PushProviderModule;
import ru.zenrenix.taxophone.di.module.TaxiCompanyProviderModule;
import ru.zenrenix.taxophone.di.module.VtmGroupProviderModule;

public class AppComponentHolder {

    /**
     * Assigned only in the constructor; getComponent returns this same object on every call.
     */
    private UiInjector component;
    private final Context context;

    /**
     * The context is assigned before buildComponent runs because buildComponent reads it for the
     * ContextModule. The graph is built eagerly, so every service getInstance call happens inside
     * this constructor.
     */
    public AppComponentHolder(Context context) {
        this.context = context;
        this.component = buildComponent();
    }

    /**
     * Fetches every service first, then creates one module per service. The builder setters may be
     * called in any order, since build() only checks that each module was set.
     */
    private UiInjector buildComponent() {
        // This is the only Context the component hands to the adapter injections.
        ContextModule contextModule = new ContextModule(context);
        GroupManager vtmGroupProvider = GroupManager.getInstance();
        TaxiCompanyProvider taxiCompanyProvider = TaxiCompanyProvider.getInstance();
        LocaleProvider localeProvider = LocaleProvider.getInstance();
        Logger loggingProvider = Logger.getInstance();
        AuthManager authProvider = AuthManager.getInstance();
        ClientInfoProvider clientInfoProvider = ClientInfoProvider.getInstance();
        PushManager pushProvider = PushManager.getInstance();
        GuidesProvider guidesProvider = GuidesProvider.getInstance();
        AnalyticsTracker analyticsProvider = AnalyticsTracker.getInstance();
        NewsRepository newsProvider = NewsRepository.getInstance();
        LocationProvider locationProvider = LocationProvider.getInstance();

        // All twelve modules are set here.
        return DaggerUiComponent.builder()
                .contextModule(contextModule)
                .vtmGroupProviderModule(new VtmGroupProviderModule(vtmGroupProvider))
                .taxiCompanyProviderModule(new TaxiCompanyProviderModule(taxiCompanyProvider))
                .localeProviderModule(new LocaleProviderModule(localeProvider))
                .loggingProviderModule(new LoggingProviderModule(loggingProvider))
                .authProviderModule(new AuthProviderModule(authProvider))
                .clientInfoProviderModule(new ClientInfoProviderModule(clientInfoProvider))
                .pushProviderModule(new PushProviderModule(pushProvider))
                .guidesProviderModule(new GuidesProviderModule(guidesProvider))
                .analyticsProviderModule(new AnalyticsProviderModule(analyticsProvider))
                .newsProviderModule(new NewsProviderModule(newsProvider))
                .locationProviderModule(new LocationProviderModule(locationProvider))
                .build();
    }

    /**
     * Declared final, so a subclass cannot return a different component.
     */
    public final UiInjector getComponent() {
        return component;
    }
}
