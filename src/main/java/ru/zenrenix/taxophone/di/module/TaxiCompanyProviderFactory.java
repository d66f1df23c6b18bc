/*
 * Supplies the TaxiCompanyProvider held by a TaxiCompanyProviderModule; get() and the static
 * provideChat both read the module's getter and check the value before returning it.
 */
package ru.zenrenix.taxophone.di.module;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;

public final class TaxiCompanyProviderFactory implements Provider {
  private final TaxiCompanyProviderModule module;

  public TaxiCompanyProviderFactory(TaxiCompanyProviderModule module) {

    this.module = module;
  }

  public static TaxiCompanyProvider provideChat(TaxiCompanyProviderModule instance) {
    TaxiCompanyProvider taxiCompanyProvider = instance.getProvider();
    // Throws NullPointerException on a null value, so the class being injected never receives null
    // from this factory.
    Preconditions.checkNotNullFromProvides(taxiCompanyProvider);
    return taxiCompanyProvider;
  }

  public static TaxiCompanyProviderFactory create(TaxiCompanyProviderModule module) {
    return new TaxiCompanyProviderFactory(module);
  }

  @Override public TaxiCompanyProvider get() {
    return provideChat(module);
  }
}
