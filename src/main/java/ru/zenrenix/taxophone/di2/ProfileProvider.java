package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;

/**
 * get() delegates to provideProfile on every call without caching. The module's final field means
 * the same LocaleProvider is returned each time.
 */
public final class ProfileProvider implements a {
  private final ProfileModule module;

  public ProfileProvider(ProfileModule module) {

    this.module = module;
  }

  public static LocaleProvider provideProfile(ProfileModule instance) {
    LocaleProvider localeProvider = instance.getProvider();
    b.c(localeProvider);
    return localeProvider;
  }

  public static ProfileProvider create(ProfileModule module) {
    return new ProfileProvider(module);
  }

  @Override public LocaleProvider get() {
    return provideProfile(module);
  }
}
