package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;

/**
 * get() delegates to provideAccount on every call without caching. The module's final field means
 * the same AnalyticsTracker is returned each time.
 */
public final class AccountProvider implements a {
  private final AccountModule module;

  public AccountProvider(AccountModule module) {

    this.module = module;
  }

  public static AnalyticsTracker provideAccount(AccountModule instance) {
    AnalyticsTracker tracker = instance.getProvider();
    b.c(tracker);
    return tracker;
  }

  public static AccountProvider create(AccountModule module) {
    return new AccountProvider(module);
  }

  @Override public AnalyticsTracker get() {
    return provideAccount(module);
  }
}
