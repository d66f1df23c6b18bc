package ru.zenrenix.taxophone.di2;

import kotlin.w.c.i_2;
import ru.zenrenix.taxophone.settings.GroupManager;

/**
 * Wraps one GroupManager that is fixed at construction, and getProvider always returns it.
 */
public final class MapModule {
  private final GroupManager provider;

  public MapModule(GroupManager provider) {
    i_2.f(provider, "provider");
    this.provider = provider;
  }

  public final GroupManager getProvider() {
    return this.provider;
  }
}
