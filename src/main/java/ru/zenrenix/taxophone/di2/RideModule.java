package ru.zenrenix.taxophone.di2;

import kotlin.w.c.i_2;
import ru.zenrenix.taxophone.news.NewsRepository;

/**
 * Wraps one NewsRepository that is fixed at construction, and getProvider always returns it.
 */
public final class RideModule {
  private final NewsRepository provider;

  public RideModule(NewsRepository provider) {
    i_2.f(provider, "provider");
    this.provider = provider;
  }

  public final NewsRepository getProvider() {
    return this.provider;
  }
}
