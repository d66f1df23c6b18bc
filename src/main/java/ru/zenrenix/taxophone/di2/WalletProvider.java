package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.core.location.LocationProvider;

/**
 * As in WalletModule, LocationProvider here is the imported core.location type. get() returns the
 * module's single final instance on every call.
 */
public final class WalletProvider implements a {
  private final WalletModule module;

  public WalletProvider(WalletModule module) {

    this.module = module;
  }

  public static LocationProvider provideWallet(WalletModule instance) {
    LocationProvider locationProvider = instance.getProvider();
    b.c(locationProvider);
    return locationProvider;
  }

  public static WalletProvider create(WalletModule module) {
    return new WalletProvider(module);
  }

  @Override public LocationProvider get() {
    return provideWallet(module);
  }
}
