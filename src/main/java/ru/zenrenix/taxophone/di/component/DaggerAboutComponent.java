/*
 * Sets an AboutActivity's presenter and view fields from a single AboutModule. builder() returns
 * an AboutComponentBuilder, setAppModule must be called before build(), and build() returns the
 * component as an AboutActivityInjector. The component caches nothing, so each inject call asks
 * the module-based provider methods again.
 */
package ru.zenrenix.taxophone.di.component;

import ru.zenrenix.taxophone.di2.AboutModule;
import ru.zenrenix.taxophone.di2.AboutPresenterProvider;
import ru.zenrenix.taxophone.di2.AboutViewProvider;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.ui.about.AboutActivityMembersInjector;

public final class DaggerAboutComponent implements AboutActivityInjector {
  private final AboutModule appModule;

  private DaggerAboutComponent(AboutModule appModuleParam) {
    this.appModule = appModuleParam;
  }

  public static AboutComponentBuilder builder() {
    return new AboutComponentBuilder();
  }

  /**
   * The presenter is set before the view; both come from static provider methods that take the
   * stored module.
   */
  private AboutActivity injectAboutActivity(AboutActivity aboutActivity) {
    AboutActivityMembersInjector.injectPresenter(aboutActivity, AboutPresenterProvider.providePresenter(appModule));
    AboutActivityMembersInjector.injectView(aboutActivity, AboutViewProvider.provideView(appModule));
    return aboutActivity;
  }

  @Override
  public void inject(AboutActivity aboutActivity) {
    injectAboutActivity(aboutActivity);
  }

  public static final class AboutComponentBuilder {
    private AboutModule appModule;

    private AboutComponentBuilder() {}

    /**
     * appModule stays null unless setAppModule was called. It is passed to Preconditions.checkBuilderRequirement together with
     * its class before construction.
     */
    public AboutActivityInjector build() {
      dagger.internal.Preconditions.checkBuilderRequirement(appModule, AboutModule.class);
      return new DaggerAboutComponent(appModule);
    }

    public AboutComponentBuilder setAppModule(AboutModule appModule) {
      // checkNotNull throws NullPointerException for a null module, so the check in build() fails
      // only when this setter was never called.
      dagger.internal.Preconditions.checkNotNull(appModule);
      this.appModule = appModule;
      return this;
    }
  }
}
