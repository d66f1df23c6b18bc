/*
 * Supplies the GroupManager held by a VtmGroupProviderModule; get() calls the static provideMap,
 * which reads the module's getter and checks the value.
 */
package ru.zenrenix.taxophone.di.module;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.settings.GroupManager;

public final class VtmGroupProviderFactory implements Provider {
  private final VtmGroupProviderModule module;

  public VtmGroupProviderFactory(VtmGroupProviderModule module) {

    this.module = module;
  }

  public static GroupManager provideMap(VtmGroupProviderModule instance) {
    GroupManager manager = instance.getProvider();
    // A null manager throws NullPointerException here, so injection never receives null.
    Preconditions.checkNotNullFromProvides(manager);
    return manager;
  }

  public static VtmGroupProviderFactory create(VtmGroupProviderModule module) {
    return new VtmGroupProviderFactory(module);
  }

  @Override public GroupManager get() {
    return provideMap(module);
  }
}
