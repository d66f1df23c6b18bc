/*
 * Hands the AnalyticsTracker held by an AnalyticsProviderModule to injection code; get() and the
 * static provideAccount both read the module's getter and check the result.
 */
package ru.zenrenix.taxophone.di.module;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;

public final class AnalyticsProviderFactory implements Provider {
  private final AnalyticsProviderModule module;

  public AnalyticsProviderFactory(AnalyticsProviderModule module) {

    this.module = module;
  }

  public static AnalyticsTracker provideAccount(AnalyticsProviderModule instance) {
    AnalyticsTracker tracker = instance.getProvider();
    // Throws NullPointerException if the module returns null, so get() never yields null.
    Preconditions.checkNotNullFromProvides(tracker);
    return tracker;
  }

  public static AnalyticsProviderFactory create(AnalyticsProviderModule module) {
    return new AnalyticsProviderFactory(module);
  }

  @Override public AnalyticsTracker get() {
    return provideAccount(module);
  }
}
