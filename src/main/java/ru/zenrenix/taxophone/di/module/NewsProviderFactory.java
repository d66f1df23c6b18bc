/*
 * Supplies the NewsRepository held by a NewsProviderModule; get() calls the static provideRide,
 * which reads the module's getter and checks the value.
 */
package ru.zenrenix.taxophone.di.module;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.news.NewsRepository;

public final class NewsProviderFactory implements Provider {
  private final NewsProviderModule module;

  public NewsProviderFactory(NewsProviderModule module) {

    this.module = module;
  }

  public static NewsRepository provideRide(NewsProviderModule instance) {
    NewsRepository repository = instance.getProvider();
    // A null repository throws NullPointerException here rather than being injected.
    Preconditions.checkNotNullFromProvides(repository);
    return repository;
  }

  public static NewsProviderFactory create(NewsProviderModule module) {
    return new NewsProviderFactory(module);
  }

  @Override public NewsRepository get() {
    return provideRide(module);
  }
}
