/*
 * Keeps the AuthManager passed to the constructor and returns that same instance from getProvider.
 */
package ru.zenrenix.taxophone.di.module;

import kotlin.jvm.internal.Intrinsics;
import ru.zenrenix.taxophone.auth.AuthManager;

public final class AuthProviderModule {
  private final AuthManager provider;

  public AuthProviderModule(AuthManager provider) {
    // A null argument fails here with an exception.
    Intrinsics.checkNotNullParameter(provider, "provider");
    this.provider = provider;
  }

  public final AuthManager getProvider() {
    return this.provider;
  }
}
