/*
 * Adapts a ClientInfoProviderModule to the javax.inject Provider contract. The constructor or
 * create stores the module, and each get() goes through the static provideLocation. That method
 * reads the module's getProvider result and passes it through
 * Preconditions.checkNotNullFromProvides, which throws on null, before returning it.
 */
package ru.zenrenix.taxophone.di.module;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;

/**
 * This class hands out a ClientInfoProvider. The LocationProvider of LocationProviderModule is the
 * separate core.location type. get() never caches.
 */
public final class ClientInfoProviderFactory implements Provider {
  private final ClientInfoProviderModule module;

  public ClientInfoProviderFactory(ClientInfoProviderModule module) {

    this.module = module;
  }

  /**
   * Static, so a caller holding only the module can get the checked provider without building a
   * factory.
   */
  public static ClientInfoProvider provideLocation(ClientInfoProviderModule instance) {
    ClientInfoProvider clientInfoProvider = instance.getProvider();
    Preconditions.checkNotNullFromProvides(clientInfoProvider);
    return clientInfoProvider;
  }

  public static ClientInfoProviderFactory create(ClientInfoProviderModule module) {
    return new ClientInfoProviderFactory(module);
  }

  @Override public ClientInfoProvider get() {
    return provideLocation(module);
  }
}
