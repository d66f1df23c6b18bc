package ru.zenrenix.taxophone.di.component;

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
import ru.zenrenix.taxophone.di.context.ContextProvider;
import ru.zenrenix.taxophone.di.module.AnalyticsProviderFactory;
import ru.zenrenix.taxophone.di.module.AnalyticsProviderModule;
import ru.zenrenix.taxophone.di.module.AuthProviderFactory;
import ru.zenrenix.taxophone.di.module.AuthProviderModule;
import ru.zenrenix.taxophone.di.module.ClientInfoProviderFactory;
import ru.zenrenix.taxophone.di.module.ClientInfoProviderModule;
import ru.zenrenix.taxophone.di.module.GuidesProviderFactory;
import ru.zenrenix.taxophone.di.module.GuidesProviderModule;
import ru.zenrenix.taxophone.di.module.LocaleProviderFactory;
import ru.zenrenix.taxophone.di.module.LocaleProviderModule;
import ru.zenrenix.taxophone.di.module.LocationProviderFactory;
import ru.zenrenix.taxophone.di.module.LocationProviderModule;
import ru.zenrenix.taxophone.di.module.LoggingProviderFactory;
import ru.zenrenix.taxophone.di.module.LoggingProviderModule;
import ru.zenrenix.taxophone.di.module.NewsProviderFactory;
import ru.zenrenix.taxophone.di.module.NewsProviderModule;
import ru.zenrenix.taxophone.di.module.PushProviderFactory;
import ru.zenrenix.taxophone.di.module.PushProviderModule;
import ru.zenrenix.taxophone.di.module.TaxiCompanyProviderFactory;
import ru.zenrenix.taxophone.di.module.TaxiCompanyProviderModule;
import ru.zenrenix.taxophone.di.module.VtmGroupProviderFactory;
import ru.zenrenix.taxophone.di.module.VtmGroupProviderModule;
import ru.zenrenix.taxophone.ui.about.AboutPresenterImpl;
import ru.zenrenix.taxophone.ui.about.AboutPresenterInjector;
import ru.zenrenix.taxophone.ui.auth.AuthInjector;
import ru.zenrenix.taxophone.ui.auth.AuthPresenter2;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksPresenterImpl;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksPresenterInjector;
import ru.zenrenix.taxophone.ui.news.NewsAdapter;
import ru.zenrenix.taxophone.ui.news.NewsComponentInjector;
import ru.zenrenix.taxophone.ui.news.NewsPresenter2;
import ru.zenrenix.taxophone.ui.news.NewsPresenterInjector;
import ru.zenrenix.taxophone.ui.settings.SettingsPresenter2;
import ru.zenrenix.taxophone.ui.settings.SettingsPresenterInjector;
import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenterImpl;
import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenterInjector;
import ru.zenrenix.taxophone.view.adapters.AdapterContextSetter;
import ru.zenrenix.taxophone.view.adapters.AdapterHolder;
import ru.zenrenix.taxophone.view.adapters.AdapterHolderInjector;
import ru.zenrenix.taxophone.view.adapters.ItemAdapter;

/**
 * Component behind UiInjector. Each dependency field is created once in initialize and read with
 * get() on every injection. All injected presenters and adapters therefore draw from the same
 * twelve fields.
 */
public final class DaggerUiComponent implements UiInjector {
  private h.a.a<Context> contextProvider;

  private h.a.a<GroupManager> vtmGroupProvider;

  private h.a.a<TaxiCompanyProvider> taxiCompanyProvider;

  private h.a.a<AnalyticsTracker> analyticsProvider;

  private h.a.a<LocaleProvider> localeProvider;

  private h.a.a<Logger> loggingProvider;

  private h.a.a<AuthManager> authProvider;

  private h.a.a<ClientInfoProvider> clientInfoProvider;

  private h.a.a<PushManager> pushProvider;

  private h.a.a<GuidesProvider> guidesProvider;

  private h.a.a<NewsRepository> newsProvider;

  private h.a.a<LocationProvider> locationProvider;

  /**
   * Private, so instances come only from DaggerUiComponentBuilder.build(). build() passes the
   * modules in this parameter order, which initialize repeats.
   */
  private DaggerUiComponent(
      ContextModule contextModuleParam,
      VtmGroupProviderModule vtmGroupModuleParam,
      TaxiCompanyProviderModule taxiCompanyModuleParam,
      LocaleProviderModule localeModuleParam,
      LoggingProviderModule loggingModuleParam,
      AuthProviderModule authModuleParam,
      ClientInfoProviderModule clientInfoModuleParam,
      PushProviderModule pushModuleParam,
      GuidesProviderModule guidesModuleParam,
      AnalyticsProviderModule analyticsModuleParam,
      NewsProviderModule newsModuleParam,
      LocationProviderModule locationModuleParam) {
    initialize(
        contextModuleParam,
        vtmGroupModuleParam,
        taxiCompanyModuleParam,
        localeModuleParam,
        loggingModuleParam,
        authModuleParam,
        clientInfoModuleParam,
        pushModuleParam,
        guidesModuleParam,
        analyticsModuleParam,
        newsModuleParam,
        locationModuleParam);
  }

  public static DaggerUiComponentBuilder builder() {
    return new DaggerUiComponentBuilder();
  }

  /**
   * Runs once, from the constructor, before any inject method can be reached. Each field is built
   * from its own module's factory, passed through f.a.a.a.
   */
  private void initialize(
      final ContextModule contextModuleParam,
      final VtmGroupProviderModule vtmGroupModuleParam,
      final TaxiCompanyProviderModule taxiCompanyModuleParam,
      final LocaleProviderModule localeModuleParam,
      final LoggingProviderModule loggingModuleParam,
      final AuthProviderModule authModuleParam,
      final ClientInfoProviderModule clientInfoModuleParam,
      final PushProviderModule pushModuleParam,
      final GuidesProviderModule guidesModuleParam,
      final AnalyticsProviderModule analyticsModuleParam,
      final NewsProviderModule newsModuleParam,
      final LocationProviderModule locationModuleParam) {

    // The context field reads from the ContextModule given to the builder's appModule() setter.
    this.contextProvider = f.a.a.a(ContextProvider.create(contextModuleParam));
    this.vtmGroupProvider =
        f.a.a.a(VtmGroupProviderFactory.create(vtmGroupModuleParam));
    this.taxiCompanyProvider =
        f.a.a.a(TaxiCompanyProviderFactory.create(taxiCompanyModuleParam));
    this.analyticsProvider =
        f.a.a.a(AnalyticsProviderFactory.create(analyticsModuleParam));
    this.localeProvider =
        f.a.a.a(LocaleProviderFactory.create(localeModuleParam));
    this.loggingProvider =
        f.a.a.a(LoggingProviderFactory.create(loggingModuleParam));
    this.authProvider =
        f.a.a.a(AuthProviderFactory.create(authModuleParam));
    this.clientInfoProvider =
        f.a.a.a(ClientInfoProviderFactory.create(clientInfoModuleParam));
    this.pushProvider =
        f.a.a.a(PushProviderFactory.create(pushModuleParam));
    this.guidesProvider =
        f.a.a.a(GuidesProviderFactory.create(guidesModuleParam));
    this.newsProvider =
        f.a.a.a(NewsProviderFactory.create(newsModuleParam));
    this.locationProvider =
        f.a.a.a(LocationProviderFactory.create(locationModuleParam));
  }

  /**
   * Sets five of the twelve dependencies. Context, locale, auth, client info, push, news and
   * location are not set.
   */
  private AboutPresenterImpl injectAboutMembers(AboutPresenterImpl instance) {
    AboutPresenterInjector.setVtmGroupProvider(instance, vtmGroupProvider.get());
    AboutPresenterInjector.setTaxiCompanyProvider(instance, taxiCompanyProvider.get());
    AboutPresenterInjector.setGuidesProvider(instance, guidesProvider.get());
    AboutPresenterInjector.setLoggingProvider(instance, loggingProvider.get());
    AboutPresenterInjector.setAnalyticsProvider(instance, analyticsProvider.get());
    return instance;
  }

  /**
   * Sets seven of the twelve dependencies. Context, push, guides, news and location are not set.
   */
  private AuthPresenter2 injectAuthMembers(AuthPresenter2 instance) {
    AuthInjector.setRouter(instance, authProvider.get());
    AuthInjector.setSettings(instance, clientInfoProvider.get());
    AuthInjector.setSessionProvider(instance, loggingProvider.get());
    AuthInjector.setDataSource(instance, localeProvider.get());
    AuthInjector.setTaxiCompanyProvider(instance, taxiCompanyProvider.get());
    AuthInjector.setAnalyticsProvider(instance, analyticsProvider.get());
    AuthInjector.setVtmGroupProvider(instance, vtmGroupProvider.get());
    return instance;
  }

  /**
   * Sets three dependencies: group, company and analytics.
   */
  private FeedbacksPresenterImpl injectFeedbacksMembers(FeedbacksPresenterImpl instance) {
    FeedbacksPresenterInjector.setVtmGroupProvider(instance, vtmGroupProvider.get());
    FeedbacksPresenterInjector.setTaxiCompanyProvider(instance, taxiCompanyProvider.get());
    FeedbacksPresenterInjector.setAnalyticsProvider(instance, analyticsProvider.get());
    return instance;
  }

  /**
   * AdapterHolder and ItemAdapter are the only targets that receive the Context, and both read it
   * from contextProvider.
   */
  private AdapterHolder injectAdapterMembers(AdapterHolder instance) {
    AdapterHolderInjector.injectContext(instance, contextProvider.get());
    return instance;
  }

  /**
   * Reached through injectNewsActivity, whose name differs from the NewsAdapter type it fills.
   */
  private NewsAdapter injectNewsActivityMembers(NewsAdapter instance) {
    NewsComponentInjector.setNewsProvider(instance, localeProvider.get());
    NewsComponentInjector.setLoggingProvider(instance, loggingProvider.get());
    return instance;
  }

  /**
   * The only injection that reads newsProvider and locationProvider.
   */
  private NewsPresenter2 injectNewsPageMembers(NewsPresenter2 instance) {
    NewsPresenterInjector.setLoggingProvider(instance, loggingProvider.get());
    NewsPresenterInjector.setNewsProvider(instance, newsProvider.get());
    NewsPresenterInjector.setVtmGroupProvider(instance, vtmGroupProvider.get());
    NewsPresenterInjector.setAnalyticsProvider(instance, analyticsProvider.get());
    NewsPresenterInjector.setGuidesProvider(instance, guidesProvider.get());
    NewsPresenterInjector.setPushProvider(instance, pushProvider.get());
    NewsPresenterInjector.setLocationProvider(instance, locationProvider.get());
    return instance;
  }

  private ItemAdapter injectItemAdapterMembers(ItemAdapter instance) {
    AdapterContextSetter.setContext(instance, contextProvider.get());
    return instance;
  }

  /**
   * The widest injection, with eight dependencies. Only this one and the auth injection read
   * authProvider and clientInfoProvider.
   */
  private SettingsPresenter2 injectSettingsMembers(SettingsPresenter2 instance) {
    SettingsPresenterInjector.setVtmGroupProvider(instance, vtmGroupProvider.get());
    SettingsPresenterInjector.setLocaleProvider(instance, localeProvider.get());
    SettingsPresenterInjector.setLoggingProvider(instance, loggingProvider.get());
    SettingsPresenterInjector.setTaxiCompanyProvider(instance, taxiCompanyProvider.get());
    SettingsPresenterInjector.setAuthProvider(instance, authProvider.get());
    SettingsPresenterInjector.setClientProvider(instance, clientInfoProvider.get());
    SettingsPresenterInjector.setPushProvider(instance, pushProvider.get());
    SettingsPresenterInjector.setAnalyticsProvider(instance, analyticsProvider.get());
    return instance;
  }

  /**
   * Sets three dependencies: group, company and analytics.
   */
  private TariffsPresenterImpl injectTariffsMembers(TariffsPresenterImpl instance) {
    TariffsPresenterInjector.setVtmGroupProvider(instance, vtmGroupProvider.get());
    TariffsPresenterInjector.setTaxiCompanyProvider(instance, taxiCompanyProvider.get());
    TariffsPresenterInjector.setRouter(instance, analyticsProvider.get());
    return instance;
  }

  /**
   * Each public inject method delegates to its private inject...Members method. The returned
   * reference is ignored because the argument is filled in place.
   */
  @Override
  public void injectAbout(AboutPresenterImpl presenter) {
    injectAboutMembers(presenter);
  }

  @Override
  public void injectSettings(SettingsPresenter2 presenter) {
    injectSettingsMembers(presenter);
  }

  @Override
  public void injectNewsActivity(NewsAdapter newsComponent) {
    injectNewsActivityMembers(newsComponent);
  }

  @Override
  public void injectAdapter(AdapterHolder adapterHolder) {
    injectAdapterMembers(adapterHolder);
  }

  @Override
  public void injectFeedbacks(FeedbacksPresenterImpl presenter) {
    injectFeedbacksMembers(presenter);
  }

  @Override
  public void injectNewsPage(NewsPresenter2 presenter) {
    injectNewsPageMembers(presenter);
  }

  @Override
  public void injectItemAdapter(ItemAdapter itemAdapter) {
    injectItemAdapterMembers(itemAdapter);
  }

  @Override
  public void injectTariffs(TariffsPresenterImpl presenter) {
    injectTariffsMembers(presenter);
  }

  @Override
  public void injectAuth(AuthPresenter2 presenter) {
    injectAuthMembers(presenter);
  }

  /**
   * Each setter passes its argument to f.a.b.b before storing it, and a second call replaces the
   * earlier module. A module that is never set stays null.
   */
  public static final class DaggerUiComponentBuilder {
    private ContextModule contextModule;

    private VtmGroupProviderModule vtmGroupModule;

    private TaxiCompanyProviderModule taxiCompanyModule;

    private LocaleProviderModule localeModule;

    private LoggingProviderModule loggingModule;

    private AuthProviderModule authModule;

    private ClientInfoProviderModule clientInfoModule;

    private PushProviderModule pushModule;

    private GuidesProviderModule guidesModule;

    private AnalyticsProviderModule analyticsModule;

    private NewsProviderModule newsModule;

    private LocationProviderModule locationModule;

    private DaggerUiComponentBuilder() {}

    /**
     * All twelve modules go to f.a.b.a, in constructor order, before any dependency field is
     * created.
     */
    public UiInjector build() {
      f.a.b.a(contextModule, ContextModule.class);
      f.a.b.a(vtmGroupModule, VtmGroupProviderModule.class);
      f.a.b.a(taxiCompanyModule, TaxiCompanyProviderModule.class);
      f.a.b.a(localeModule, LocaleProviderModule.class);
      f.a.b.a(loggingModule, LoggingProviderModule.class);
      f.a.b.a(authModule, AuthProviderModule.class);
      f.a.b.a(clientInfoModule, ClientInfoProviderModule.class);
      f.a.b.a(pushModule, PushProviderModule.class);
      f.a.b.a(guidesModule, GuidesProviderModule.class);
      f.a.b.a(analyticsModule, AnalyticsProviderModule.class);
      f.a.b.a(newsModule, NewsProviderModule.class);
      f.a.b.a(locationModule, LocationProviderModule.class);
      return new DaggerUiComponent(
          contextModule,
          vtmGroupModule,
          taxiCompanyModule,
          localeModule,
          loggingModule,
          authModule,
          clientInfoModule,
          pushModule,
          guidesModule,
          analyticsModule,
          newsModule,
          locationModule);
    }

    /**
     * Setters are listed alphabetically, not in constructor order. Call order does not matter,
     * because build() reads every field at once.
     */
    public DaggerUiComponentBuilder analyticsProviderModule(AnalyticsProviderModule analyticsModule) {
      f.a.b.b(analyticsModule);
      this.analyticsModule = analyticsModule;
      return this;
    }

    /**
     * Named appModule, but it stores the ContextModule; AppComponentHolder calls it under this
     * name.
     */
    public DaggerUiComponentBuilder appModule(ContextModule contextModule) {
      f.a.b.b(contextModule);
      this.contextModule = contextModule;
      return this;
    }

    public DaggerUiComponentBuilder authProviderModule(AuthProviderModule authModule) {
      f.a.b.b(authModule);
      this.authModule = authModule;
      return this;
    }

    public DaggerUiComponentBuilder clientInfoProviderModule(ClientInfoProviderModule clientInfoModule) {
      f.a.b.b(clientInfoModule);
      this.clientInfoModule = clientInfoModule;
      return this;
    }

    public DaggerUiComponentBuilder guidesProviderModule(GuidesProviderModule guidesModule) {
      f.a.b.b(guidesModule);
      this.guidesModule = guidesModule;
      return this;
    }

    public DaggerUiComponentBuilder localeProviderModule(LocaleProviderModule localeModule) {
      f.a.b.b(localeModule);
      this.localeModule = localeModule;
      return this;
    }

    public DaggerUiComponentBuilder locationProviderModule(LocationProviderModule locationModule) {
      f.a.b.b(locationModule);
      this.locationModule = locationModule;
      return this;
    }

    public DaggerUiComponentBuilder loggingProviderModule(LoggingProviderModule loggingModule) {
      f.a.b.b(loggingModule);
      this.loggingModule = loggingModule;
      return this;
    }

    public DaggerUiComponentBuilder newsProviderModule(NewsProviderModule newsModule) {
      f.a.b.b(newsModule);
      this.newsModule = newsModule;
      return this;
    }

    public DaggerUiComponentBuilder pushProviderModule(PushProviderModule pushModule) {
      f.a.b.b(pushModule);
      this.pushModule = pushModule;
      return this;
    }

    public DaggerUiComponentBuilder taxiCompanyProviderModule(TaxiCompanyProviderModule taxiCompanyModule) {
      f.a.b.b(taxiCompanyModule);
      this.taxiCompanyModule = taxiCompanyModule;
      return this;
    }

    public DaggerUiComponentBuilder vtmGroupProviderModule(VtmGroupProviderModule vtmGroupModule) {
      f.a.b.b(vtmGroupModule);
      this.vtmGroupModule = vtmGroupModule;
      return this;
    }
  }
}
