package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.core.clientinfo.ClientInfoProvider;

/**
 * This class hands out a ClientInfoProvider. The LocationProvider used by WalletModule is the
 * separate core.location type. get() never caches.
 */
public final class LocationProvider implements a {
  private final LocationModule module;

  public LocationProvider(LocationModule module) {

    this.module = module;
  }

  public static ClientInfoProvider provideLocation(LocationModule instance) {
    ClientInfoProvider clientInfoProvider = instance.getProvider();
    b.c(clientInfoProvider);
    return clientInfoProvider;
  }

  public static LocationProvider create(LocationModule module) {
    return new LocationProvider(module);
  }

  @Override public ClientInfoProvider get() {
    return provideLocation(module);
  }
}
