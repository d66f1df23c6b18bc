/*
 * Keeps the NewsRepository given at construction and returns that same instance from getProvider.
 */
package ru.zenrenix.taxophone.di.module;

import kotlin.jvm.internal.Intrinsics;
import ru.zenrenix.taxophone.news.NewsRepository;

public final class NewsProviderModule {
  private final NewsRepository provider;

  public NewsProviderModule(NewsRepository provider) {
    // A null argument fails here with an exception.
    Intrinsics.checkNotNullParameter(provider, "provider");
    this.provider = provider;
  }

  public final NewsRepository getProvider() {
    return this.provider;
  }
}
