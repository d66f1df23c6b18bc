/*
 * Hands out Auth presenters from an AuthModule. get calls the static providePresenter, which asks
 * the module on every call and throws if the module returns null, so each presenter is new and
 * non-null.
 */
package ru.zenrenix.taxophone.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.ui.auth.AuthPresenter;

public final class AuthPresenterProvider implements Provider {
  private final AuthModule module;

  public AuthPresenterProvider(AuthModule module) {
    this.module = module;
  }

  public static AuthPresenter providePresenter(AuthModule instance) {
    AuthPresenter presenter = instance.providePresenter();
    Preconditions.checkNotNullFromProvides(presenter);
    return presenter;
  }

  @Override public AuthPresenter get() {
    return providePresenter(module);
  }
}
