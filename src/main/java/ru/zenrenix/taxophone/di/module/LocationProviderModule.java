package ru.zenrenix.taxophone.di.module;

import kotlin.jvm.internal.Intrinsics;
import ru.zenrenix.taxophone.core.location.LocationProvider;

/**
 * LocationProvider here is the imported core.location type, not the ClientInfoProvider of
 * ClientInfoProviderFactory.
 */
public final class LocationProviderModule {
  private final LocationProvider provider;

  public LocationProviderModule(LocationProvider provider) {
    Intrinsics.checkNotNullParameter(provider, "provider");
    this.provider = provider;
  }

  public final LocationProvider getProvider() {
    return this.provider;
  }
}
