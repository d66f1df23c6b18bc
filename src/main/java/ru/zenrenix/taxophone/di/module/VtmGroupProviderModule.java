/*
 * Keeps the GroupManager given at construction and returns that same instance from getProvider.
 */
package ru.zenrenix.taxophone.di.module;

import kotlin.jvm.internal.Intrinsics;
import ru.zenrenix.taxophone.settings.GroupManager;

public final class VtmGroupProviderModule {
  private final GroupManager provider;

  public VtmGroupProviderModule(GroupManager provider) {
    // A null argument fails here with an exception.
    Intrinsics.checkNotNullParameter(provider, "provider");
    this.provider = provider;
  }

  public final GroupManager getProvider() {
    return this.provider;
  }
}
