package ru.zenrenix.taxophone.di2;

import kotlin.w.c.i_2;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;

/**
 * Wraps one LocaleProvider that is fixed at construction, and getProvider always returns that
 * instance.
 */
public final class ProfileModule {
  private final LocaleProvider provider;

  public ProfileModule(LocaleProvider provider) {
    i_2.f(provider, "provider");
    this.provider = provider;
  }

  public final LocaleProvider getProvider() {
    return this.provider;
  }
}
