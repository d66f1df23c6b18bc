package ru.zenrenix.taxophone.di2;

import kotlin.w.c.i_2;
import ru.zenrenix.taxophone.core.taxicompany.TaxiCompanyProvider;

/**
 * Wraps one TaxiCompanyProvider that is fixed at construction, and getProvider always returns that
 * instance.
 */
public final class ChatModule {
  private final TaxiCompanyProvider provider;

  public ChatModule(TaxiCompanyProvider provider) {
    i_2.f(provider, "provider");
    this.provider = provider;
  }

  public final TaxiCompanyProvider getProvider() {
    return this.provider;
  }
}
