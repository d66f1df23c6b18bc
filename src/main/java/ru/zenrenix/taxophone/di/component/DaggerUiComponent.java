/*
 * Wires twelve shared services into presenters and adapters through member setters.
 * DaggerUiComponentBuilder collects one module per service, build() checks that all twelve are
 * present and calls the private constructor, and initialize turns each module into a memoizing
 * provider held in a field. Each public inject method calls a private helper that reads the
 * providers it needs and hands their values to the target class's static setter helpers. Because
 * every provider keeps its first value, all targets injected through one component share the same
 * objects; AppComponentHolder builds one instance and keeps it.
 */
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

public final class DaggerUiComponent implements UiInjector {
  /**
   * Memoized Context; read only by the two adapter injections, AdapterHolder and ItemAdapter.
   */
  private javax.inject.Provider<Context> contextProvider;

  /**
   * Memoized GroupManager; read by the About, Auth, Feedbacks, NewsPage, Settings and Tariffs
   * injections.
   */
  private javax.inject.Provider<GroupManager> vtmGroupProvider;

  /**
   * Memoized TaxiCompanyProvider; read by the About, Auth, Feedbacks, Settings and Tariffs
   * injections.
   */
  private javax.inject.Provider<TaxiCompanyProvider> taxiCompanyProvider;

  /**
   * Memoized AnalyticsTracker; read by the About, Auth, Feedbacks, NewsPage, Settings and Tariffs
   * injections.
   */
  private javax.inject.Provider<AnalyticsTracker> analyticsProvider;

  /**
   * Memoized LocaleProvider; read by the Auth, NewsActivity and Settings injections.
   */
  private javax.inject.Provider<LocaleProvider> localeProvider;

  /**
   * Memoized Logger; read by the About, Auth, NewsActivity, NewsPage and Settings injections.
   */
  private javax.inject.Provider<Logger> loggingProvider;

  /**
   * Memoized AuthManager; read only by the Auth and Settings injections.
   */
  private javax.inject.Provider<AuthManager> authProvider;

  /**
   * Memoized ClientInfoProvider; read only by the Auth and Settings injections.
   */
  private javax.inject.Provider<ClientInfoProvider> clientInfoProvider;

  /**
   * Memoized PushManager; read only by the NewsPage and Settings injections.
   */
  private javax.inject.Provider<PushManager> pushProvider;

  /**
   * Memoized GuidesProvider; read only by the About and NewsPage injections.
   */
  private javax.inject.Provider<GuidesProvider> guidesProvider;

  /**
   * Memoized NewsRepository; read only by the NewsPage injection.
   */
  private javax.inject.Provider<NewsRepository> newsProvider;

  /**
   * Memoized LocationProvider; read only by the NewsPage injection.
   */
  private javax.inject.Provider<LocationProvider> locationProvider;

  /**
   * Private, so it is reached only through DaggerUiComponentBuilder.build, which has already
   * checked all twelve modules; the modules are passed to initialize and not kept as fields.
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

  /**
   * Each call returns a fresh builder with no modules set, so a new component needs all twelve
   * setters called again.
   */
  public static DaggerUiComponentBuilder builder() {
    return new DaggerUiComponentBuilder();
  }

  /**
   * Runs once, from the constructor, before any inject method can be reached. Each field is built
   * from its own module's factory, passed through DoubleCheck.provider.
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

    // The context field reads from the ContextModule given to the builder's contextModule() setter.
    this.contextProvider = dagger.internal.DoubleCheck.provider(ContextProvider.create(contextModuleParam));
    // DoubleCheck asks the wrapped factory at most once per component and returns the stored
    // object on every later get(). No factory here takes another provider, so the order of these
    // assignments does not change any result.
    this.vtmGroupProvider =
        dagger.internal.DoubleCheck.provider(VtmGroupProviderFactory.create(vtmGroupModuleParam));
    this.taxiCompanyProvider =
        dagger.internal.DoubleCheck.provider(TaxiCompanyProviderFactory.create(taxiCompanyModuleParam));
    this.analyticsProvider =
        dagger.internal.DoubleCheck.provider(AnalyticsProviderFactory.create(analyticsModuleParam));
    this.localeProvider =
        dagger.internal.DoubleCheck.provider(LocaleProviderFactory.create(localeModuleParam));
    this.loggingProvider =
        dagger.internal.DoubleCheck.provider(LoggingProviderFactory.create(loggingModuleParam));
    this.authProvider =
        dagger.internal.DoubleCheck.provider(AuthProviderFactory.create(authModuleParam));
    this.clientInfoProvider =
        dagger.internal.DoubleCheck.provider(ClientInfoProviderFactory.create(clientInfoModuleParam));
    this.pushProvider =
        dagger.internal.DoubleCheck.provider(PushProviderFactory.create(pushModuleParam));
    this.guidesProvider =
        dagger.internal.DoubleCheck.provider(GuidesProviderFactory.create(guidesModuleParam));
    this.newsProvider =
        dagger.internal.DoubleCheck.provider(NewsProviderFactory.create(newsModuleParam));
    this.locationProvider =
        dagger.internal.DoubleCheck.provider(LocationProviderFactory.create(locationModuleParam));
  }

  /**
   * Sets five services on the About presenter; the returned reference is the same object that was
   * passed in.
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
   * Hands seven of the component's memoized services to AuthInjector's static setters, one call
   * per field, and returns the same presenter.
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
   * Sets the three services the Feedbacks presenter takes: group, taxi company and analytics.
   */
  private FeedbacksPresenterImpl injectFeedbacksMembers(FeedbacksPresenterImpl instance) {
    FeedbacksPresenterInjector.setVtmGroupProvider(instance, vtmGroupProvider.get());
    FeedbacksPresenterInjector.setTaxiCompanyProvider(instance, taxiCompanyProvider.get());
    FeedbacksPresenterInjector.setAnalyticsProvider(instance, analyticsProvider.get());
    return instance;
  }

  /**
   * Gives the holder only the Context; no service provider is read.
   */
  private AdapterHolder injectAdapterMembers(AdapterHolder instance) {
    AdapterHolderInjector.injectContext(instance, contextProvider.get());
    return instance;
  }

  /**
   * Sets two fields on the NewsAdapter through NewsComponentInjector, both taken from memoized
   * providers.
   */
  private NewsAdapter injectNewsActivityMembers(NewsAdapter instance) {
    NewsComponentInjector.setNewsProvider(instance, localeProvider.get());
    NewsComponentInjector.setLoggingProvider(instance, loggingProvider.get());
    return instance;
  }

  /**
   * Sets seven fields and is the only injection that reads the news and location providers.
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

  /**
   * Gives the ItemAdapter only the Context, through AdapterContextSetter rather than an injector
   * class.
   */
  private ItemAdapter injectItemAdapterMembers(ItemAdapter instance) {
    AdapterContextSetter.setContext(instance, contextProvider.get());
    return instance;
  }

  /**
   * Sets eight services, more than any other injection here.
   */
  private SettingsPresenter2 injectSettingsMembers(SettingsPresenter2 instance) {
    SettingsPresenterInjector.setVtmGroupProvider(instance, vtmGroupProvider.get());
    SettingsPresenterInjector.setLocaleProvider(instance, localeProvider.get());
    SettingsPresenterInjector.setLoggingProvider(instance, loggingProvider.get());
    SettingsPresenterInjector.setSettingsProvider(instance, taxiCompanyProvider.get());
    SettingsPresenterInjector.setAuthProvider(instance, authProvider.get());
    SettingsPresenterInjector.setClientProvider(instance, clientInfoProvider.get());
    SettingsPresenterInjector.setPushProvider(instance, pushProvider.get());
    SettingsPresenterInjector.setAnalyticsProvider(instance, analyticsProvider.get());
    return instance;
  }

  /**
   * Sets three fields on the Tariffs presenter from the group, taxi company and analytics
   * providers.
   */
  private TariffsPresenterImpl injectTariffsMembers(TariffsPresenterImpl instance) {
    TariffsPresenterInjector.setVtmGroupProvider(instance, vtmGroupProvider.get());
    TariffsPresenterInjector.setTaxiCompanyProvider(instance, taxiCompanyProvider.get());
    TariffsPresenterInjector.setRouter(instance, analyticsProvider.get());
    return instance;
  }

  /**
   * Each public inject method delegates to its private helper and discards the returned reference,
   * since the fields are set on the argument itself.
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
   * Each setter passes its argument to Preconditions.checkNotNull before storing it, and a second call replaces the
   * earlier module. A module that is never set stays null.
   */
  public static final class DaggerUiComponentBuilder {
    /**
     * Each module field is written only by its setter and read only by build().
     */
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

    /**
     * Private, so builders are obtained only through DaggerUiComponent.builder().
     */
    private DaggerUiComponentBuilder() {}

    /**
     * All twelve modules go to Preconditions.checkBuilderRequirement, in constructor order, before any dependency field is
     * created.
     */
    public UiInjector build() {
      // checkBuilderRequirement throws IllegalStateException naming the missing module's class, so
      // a forgotten setter fails here at build time rather than later during an injection.
      dagger.internal.Preconditions.checkBuilderRequirement(contextModule, ContextModule.class);
      dagger.internal.Preconditions.checkBuilderRequirement(vtmGroupModule, VtmGroupProviderModule.class);
      dagger.internal.Preconditions.checkBuilderRequirement(taxiCompanyModule, TaxiCompanyProviderModule.class);
      dagger.internal.Preconditions.checkBuilderRequirement(localeModule, LocaleProviderModule.class);
      dagger.internal.Preconditions.checkBuilderRequirement(loggingModule, LoggingProviderModule.class);
      dagger.internal.Preconditions.checkBuilderRequirement(authModule, AuthProviderModule.class);
      dagger.internal.Preconditions.checkBuilderRequirement(clientInfoModule, ClientInfoProviderModule.class);
      dagger.internal.Preconditions.checkBuilderRequirement(pushModule, PushProviderModule.class);
      dagger.internal.Preconditions.checkBuilderRequirement(guidesModule, GuidesProviderModule.class);
      dagger.internal.Preconditions.checkBuilderRequirement(analyticsModule, AnalyticsProviderModule.class);
      dagger.internal.Preconditions.checkBuilderRequirement(newsModule, NewsProviderModule.class);
      dagger.internal.Preconditions.checkBuilderRequirement(locationModule, LocationProviderModule.class);
      // Arguments follow the constructor's parameter order, which differs from the order the
      // setters are declared in.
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
     * Returns this so calls chain; the setters can be chained in any order, as AppComponentHolder
     * does.
     */
    public DaggerUiComponentBuilder analyticsProviderModule(AnalyticsProviderModule analyticsModule) {
      dagger.internal.Preconditions.checkNotNull(analyticsModule);
      this.analyticsModule = analyticsModule;
      return this;
    }

    /**
     * A null ContextModule is rejected here with NullPointerException, before it can reach the
     * context provider.
     */
    public DaggerUiComponentBuilder contextModule(ContextModule contextModule) {
      dagger.internal.Preconditions.checkNotNull(contextModule);
      this.contextModule = contextModule;
      return this;
    }

    public DaggerUiComponentBuilder authProviderModule(AuthProviderModule authModule) {
      dagger.internal.Preconditions.checkNotNull(authModule);
      this.authModule = authModule;
      return this;
    }

    public DaggerUiComponentBuilder clientInfoProviderModule(ClientInfoProviderModule clientInfoModule) {
      dagger.internal.Preconditions.checkNotNull(clientInfoModule);
      this.clientInfoModule = clientInfoModule;
      return this;
    }

    public DaggerUiComponentBuilder guidesProviderModule(GuidesProviderModule guidesModule) {
      dagger.internal.Preconditions.checkNotNull(guidesModule);
      this.guidesModule = guidesModule;
      return this;
    }

    public DaggerUiComponentBuilder localeProviderModule(LocaleProviderModule localeModule) {
      dagger.internal.Preconditions.checkNotNull(localeModule);
      this.localeModule = localeModule;
      return this;
    }

    public DaggerUiComponentBuilder locationProviderModule(LocationProviderModule locationModule) {
      dagger.internal.Preconditions.checkNotNull(locationModule);
      this.locationModule = locationModule;
      return this;
    }

    public DaggerUiComponentBuilder loggingProviderModule(LoggingProviderModule loggingModule) {
      dagger.internal.Preconditions.checkNotNull(loggingModule);
      this.loggingModule = loggingModule;
      return this;
    }

    public DaggerUiComponentBuilder newsProviderModule(NewsProviderModule newsModule) {
      dagger.internal.Preconditions.checkNotNull(newsModule);
      this.newsModule = newsModule;
      return this;
    }

    public DaggerUiComponentBuilder pushProviderModule(PushProviderModule pushModule) {
      dagger.internal.Preconditions.checkNotNull(pushModule);
      this.pushModule = pushModule;
      return this;
    }

    public DaggerUiComponentBuilder taxiCompanyProviderModule(TaxiCompanyProviderModule taxiCompanyModule) {
      dagger.internal.Preconditions.checkNotNull(taxiCompanyModule);
      this.taxiCompanyModule = taxiCompanyModule;
      return this;
    }

    public DaggerUiComponentBuilder vtmGroupProviderModule(VtmGroupProviderModule vtmGroupModule) {
      dagger.internal.Preconditions.checkNotNull(vtmGroupModule);
      this.vtmGroupModule = vtmGroupModule;
      return this;
    }
  }
}
