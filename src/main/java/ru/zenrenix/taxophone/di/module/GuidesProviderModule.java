/*
 * Keeps the GuidesProvider given at construction and returns that same instance from getProvider.
 */
package ru.zenrenix.taxophone.di.module;

import kotlin.jvm.internal.Intrinsics;
import ru.zenrenix.taxophone.core.guides.GuidesProvider;

public final class GuidesProviderModule {
  private final GuidesProvider provider;

  public GuidesProviderModule(GuidesProvider provider) {
    // A null argument fails here with an exception.
    Intrinsics.checkNotNullParameter(provider, "provider");
    this.provider = provider;
  }

  public final GuidesProvider getProvider() {
    return this.provider;
  }
}
