/*
 * Supplies the AuthManager held by an AuthProviderModule; get() delegates to the static
 * provideOrders, which reads the module and checks for null.
 */
package ru.zenrenix.taxophone.di.module;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.auth.AuthManager;

public final class AuthProviderFactory implements Provider {
  private final AuthProviderModule module;

  public AuthProviderFactory(AuthProviderModule module) {

    this.module = module;
  }

  public static AuthManager provideOrders(AuthProviderModule instance) {
    AuthManager manager = instance.getProvider();
    // A null manager throws NullPointerException here rather than being injected.
    Preconditions.checkNotNullFromProvides(manager);
    return manager;
  }

  public static AuthProviderFactory create(AuthProviderModule module) {
    return new AuthProviderFactory(module);
  }

  @Override public AuthManager get() {
    return provideOrders(module);
  }
}
