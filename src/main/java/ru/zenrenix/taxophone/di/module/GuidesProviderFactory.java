/*
 * Supplies the GuidesProvider held by a GuidesProviderModule; both get() and the static
 * provideNotification read the module's getter and check the value before returning it.
 */
package ru.zenrenix.taxophone.di.module;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.core.guides.GuidesProvider;

public final class GuidesProviderFactory implements Provider {
  private final GuidesProviderModule module;

  public GuidesProviderFactory(GuidesProviderModule module) {

    this.module = module;
  }

  public static GuidesProvider provideNotification(GuidesProviderModule instance) {
    GuidesProvider guidesProvider = instance.getProvider();
    // Throws NullPointerException on a null provider, so injection never receives null.
    Preconditions.checkNotNullFromProvides(guidesProvider);
    return guidesProvider;
  }

  public static GuidesProviderFactory create(GuidesProviderModule module) {
    return new GuidesProviderFactory(module);
  }

  @Override public GuidesProvider get() {
    return provideNotification(module);
  }
}
