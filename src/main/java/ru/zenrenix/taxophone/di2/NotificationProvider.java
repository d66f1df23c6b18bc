package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.core.guides.GuidesProvider;

/**
 * get() delegates to provideNotification on every call without caching. The module's final field
 * means the same GuidesProvider instance is returned each time.
 */
public final class NotificationProvider implements a {
  private final NotificationModule module;

  public NotificationProvider(NotificationModule module) {

    this.module = module;
  }

  public static GuidesProvider provideNotification(NotificationModule instance) {
    GuidesProvider guidesProvider = instance.getProvider();
    b.c(guidesProvider);
    return guidesProvider;
  }

  public static NotificationProvider create(NotificationModule module) {
    return new NotificationProvider(module);
  }

  @Override public GuidesProvider get() {
    return provideNotification(module);
  }
}
