package ru.zenrenix.taxophone.di2;

import kotlin.w.c.i_2;
import ru.zenrenix.taxophone.core.location.LocationProvider;

/**
 * LocationProvider here is the imported core.location type, because the single-type import shadows
 * di2.LocationProvider.
 */
public final class WalletModule {
  private final LocationProvider provider;

  public WalletModule(LocationProvider provider) {
    i_2.f(provider, "provider");
    this.provider = provider;
  }

  public final LocationProvider getProvider() {
    return this.provider;
  }
}
