package ru.zenrenix.taxophone.di2;

import kotlin.w.c.i_2;
import ru.zenrenix.taxophone.core.clientinfo.ClientInfoProvider;

/**
 * Wraps one ClientInfoProvider that is fixed at construction, and getProvider always returns that
 * instance.
 */
public final class LocationModule {
  private final ClientInfoProvider provider;

  public LocationModule(ClientInfoProvider provider) {
    i_2.f(provider, "provider");
    this.provider = provider;
  }

  public final ClientInfoProvider getProvider() {
    return this.provider;
  }
}
