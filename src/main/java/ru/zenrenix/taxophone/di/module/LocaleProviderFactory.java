/*
 * Supplies the LocaleProvider held by a LocaleProviderModule; get() calls the static
 * provideProfile, which reads the module's getter and checks the value.
 */
package ru.zenrenix.taxophone.di.module;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;

public final class LocaleProviderFactory implements Provider {
  private final LocaleProviderModule module;

  public LocaleProviderFactory(LocaleProviderModule module) {

    this.module = module;
  }

  public static LocaleProvider provideProfile(LocaleProviderModule instance) {
    LocaleProvider localeProvider = instance.getProvider();
    // A null value throws NullPointerException here instead of reaching the class being injected.
    Preconditions.checkNotNullFromProvides(localeProvider);
    return localeProvider;
  }

  public static LocaleProviderFactory create(LocaleProviderModule module) {
    return new LocaleProviderFactory(module);
  }

  @Override public LocaleProvider get() {
    return provideProfile(module);
  }
}
