/*
 * Hands out Auth views from an AuthModule. get calls the static provideView, which requests a new
 * view each time and throws if the module returns null.
 */
package ru.zenrenix.taxophone.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.ui.auth.AuthMvpView;

public final class AuthViewProvider implements Provider {
  private final AuthModule module;

  public AuthViewProvider(AuthModule module) {
    this.module = module;
  }

  public static AuthMvpView provideView(AuthModule instance) {
    AuthMvpView view = instance.provideView();
    Preconditions.checkNotNullFromProvides(view);
    return view;
  }

  @Override public AuthMvpView get() {
    return provideView(module);
  }
}
