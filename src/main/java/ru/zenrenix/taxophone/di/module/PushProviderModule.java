/*
 * Keeps the PushManager passed to the constructor and returns that same instance from getProvider.
 */
package ru.zenrenix.taxophone.di.module;

import kotlin.jvm.internal.Intrinsics;
import ru.zenrenix.taxophone.push.PushManager;

public final class PushProviderModule {
  private final PushManager provider;

  public PushProviderModule(PushManager provider) {
    // A null argument fails here with an exception.
    Intrinsics.checkNotNullParameter(provider, "provider");
    this.provider = provider;
  }

  public final PushManager getProvider() {
    return this.provider;
  }
}
