package ru.zenrenix.taxophone.di2;

import kotlin.w.c.i_2;
import ru.zenrenix.taxophone.auth.AuthManager;

/**
 * Wraps one AuthManager that is fixed at construction, and getProvider always returns it.
 */
public final class OrdersModule {
  private final AuthManager provider;

  public OrdersModule(AuthManager provider) {
    i_2.f(provider, "provider");
    this.provider = provider;
  }

  public final AuthManager getProvider() {
    return this.provider;
  }
}
