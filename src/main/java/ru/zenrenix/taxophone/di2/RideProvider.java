package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.news.NewsRepository;

/**
 * get() delegates to provideRide on every call. The module's field is final, so the same
 * NewsRepository is returned each time.
 */
public final class RideProvider implements a {
  private final RideModule module;

  public RideProvider(RideModule module) {

    this.module = module;
  }

  public static NewsRepository provideRide(RideModule instance) {
    NewsRepository repository = instance.getProvider();
    b.c(repository);
    return repository;
  }

  public static RideProvider create(RideModule module) {
    return new RideProvider(module);
  }

  @Override public NewsRepository get() {
    return provideRide(module);
  }
}
