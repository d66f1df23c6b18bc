/*
 * Holds one AnalyticsTracker given at construction and returns that same instance from getProvider
 * on every call.
 */
package ru.zenrenix.taxophone.di.module;

import kotlin.jvm.internal.Intrinsics;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;

public final class AnalyticsProviderModule {
  private final AnalyticsTracker provider;

  public AnalyticsProviderModule(AnalyticsTracker provider) {
    // A null tracker is rejected here with an exception.
    Intrinsics.checkNotNullParameter(provider, "provider");
    this.provider = provider;
  }

  public final AnalyticsTracker getProvider() {
    return this.provider;
  }
}
