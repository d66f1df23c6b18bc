/*
 * Keeps the TaxiCompanyProvider given at construction and returns that same instance from
 * getProvider on every call.
 */
package ru.zenrenix.taxophone.di.module;

import kotlin.jvm.internal.Intrinsics;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;

public final class TaxiCompanyProviderModule {
  private final TaxiCompanyProvider provider;

  public TaxiCompanyProviderModule(TaxiCompanyProvider provider) {
    // A null provider is refused here with an exception.
    Intrinsics.checkNotNullParameter(provider, "provider");
    this.provider = provider;
  }

  public final TaxiCompanyProvider getProvider() {
    return this.provider;
  }
}
