package ru.zenrenix.taxophone.di2;

import kotlin.w.c.i_2;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;

/**
 * Wraps one AnalyticsTracker that is fixed at construction, and getProvider always returns that
 * instance.
 */
public final class AccountModule {
  private final AnalyticsTracker provider;

  public AccountModule(AnalyticsTracker provider) {
    i_2.f(provider, "provider");
    this.provider = provider;
  }

  public final AnalyticsTracker getProvider() {
    return this.provider;
  }
}
