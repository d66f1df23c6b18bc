/*
 * Keeps the LocaleProvider given at construction and returns that same instance from getProvider.
 */
package ru.zenrenix.taxophone.di.module;

import kotlin.jvm.internal.Intrinsics;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;

public final class LocaleProviderModule {
  private final LocaleProvider provider;

  public LocaleProviderModule(LocaleProvider provider) {
    // A null argument fails here with an exception.
    Intrinsics.checkNotNullParameter(provider, "provider");
    this.provider = provider;
  }

  public final LocaleProvider getProvider() {
    return this.provider;
  }
}
