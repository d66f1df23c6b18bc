package ru.zenrenix.taxophone.di.module;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.core.location.LocationProvider;

/**
 * As in LocationProviderModule, LocationProvider here is the imported core.location type. get() returns the
 * module's single final instance on every call.
 */
public final class LocationProviderFactory implements Provider {
  private final LocationProviderModule module;

  public LocationProviderFactory(LocationProviderModule module) {

    this.module = module;
  }

  public static LocationProvider provideWallet(LocationProviderModule instance) {
    LocationProvider locationProvider = instance.getProvider();
    Preconditions.checkNotNullFromProvides(locationProvider);
    return locationProvider;
  }

  public static LocationProviderFactory create(LocationProviderModule module) {
    return new LocationProviderFactory(module);
  }

  @Override public LocationProvider get() {
    return provideWallet(module);
  }
}
