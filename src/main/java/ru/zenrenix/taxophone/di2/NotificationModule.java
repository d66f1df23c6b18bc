package ru.zenrenix.taxophone.di2;

import kotlin.w.c.i_2;
import ru.zenrenix.taxophone.core.guides.GuidesProvider;

/**
 * Wraps one GuidesProvider that is fixed at construction, and getProvider always returns that
 * instance.
 */
public final class NotificationModule {
  private final GuidesProvider provider;

  public NotificationModule(GuidesProvider provider) {
    i_2.f(provider, "provider");
    this.provider = provider;
  }

  public final GuidesProvider getProvider() {
    return this.provider;
  }
}
