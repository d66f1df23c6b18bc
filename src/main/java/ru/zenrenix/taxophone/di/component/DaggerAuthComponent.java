/*
 * Sets an AuthActivity's presenter and view fields from one AuthModule. builder() returns an
 * AuthComponentBuilder, setAuthModule must come before build(), and build() returns the component
 * typed as AuthActivityInjector. No value is stored between inject calls, so each call runs the
 * provider methods on the module again.
 */
package ru.zenrenix.taxophone.di.component;

import ru.zenrenix.taxophone.di2.AuthModule;
import ru.zenrenix.taxophone.di2.AuthPresenterProvider;
import ru.zenrenix.taxophone.di2.AuthViewProvider;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivityMembersInjector;

public final class DaggerAuthComponent implements AuthActivityInjector {
  private final AuthModule authModule;

  private DaggerAuthComponent(AuthModule authModuleParam) {
    this.authModule = authModuleParam;
  }

  public static AuthComponentBuilder builder() {
    return new AuthComponentBuilder();
  }

  /**
   * Presenter first, then view, each obtained from a static provider method given the stored
   * module.
   */
  private AuthActivity injectAuthActivity(AuthActivity authActivity) {
    AuthActivityMembersInjector.injectPresenter(authActivity, AuthPresenterProvider.providePresenter(authModule));
    AuthActivityMembersInjector.injectView(authActivity, AuthViewProvider.provideView(authModule));
    return authActivity;
  }

  @Override
  public void inject(AuthActivity authActivity) {
    injectAuthActivity(authActivity);
  }

  public static final class AuthComponentBuilder {
    private AuthModule authModule;

    private AuthComponentBuilder() {}

    /**
     * authModule stays null unless setAuthModule was called. It is passed to Preconditions.checkBuilderRequirement together with
     * its class before construction.
     */
    public AuthActivityInjector build() {
      dagger.internal.Preconditions.checkBuilderRequirement(authModule, AuthModule.class);
      return new DaggerAuthComponent(authModule);
    }

    public AuthComponentBuilder setAuthModule(AuthModule authModule) {
      // A null argument throws NullPointerException here, so a null authModule reaching build()
      // means the setter was never called.
      dagger.internal.Preconditions.checkNotNull(authModule);
      this.authModule = authModule;
      return this;
    }
  }
}
