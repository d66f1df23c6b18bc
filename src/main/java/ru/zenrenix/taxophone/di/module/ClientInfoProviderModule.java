/*
 * Keeps the ClientInfoProvider given at construction and returns that same instance from
 * getProvider on every call.
 */
package ru.zenrenix.taxophone.di.module;

import kotlin.jvm.internal.Intrinsics;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;

public final class ClientInfoProviderModule {
  private final ClientInfoProvider provider;

  public ClientInfoProviderModule(ClientInfoProvider provider) {
    // A null provider is refused here with an exception.
    Intrinsics.checkNotNullParameter(provider, "provider");
    this.provider = provider;
  }

  public final ClientInfoProvider getProvider() {
    return this.provider;
  }
}
