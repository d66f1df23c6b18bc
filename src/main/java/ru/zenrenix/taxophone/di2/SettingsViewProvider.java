/*
 * Hands out Settings views from a SettingsModule. get and SettingsMembersInjectorImpl both go
 * through the static provideView, which throws if the module returns null.
 */
package ru.zenrenix.taxophone.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.ui.settings.SettingsScreen;

public final class SettingsViewProvider implements Provider {
  private final SettingsModule module;

  public SettingsViewProvider(SettingsModule module) {
    this.module = module;
  }

  public static SettingsScreen provideView(SettingsModule instance) {
    SettingsScreen view = instance.provideView();
    Preconditions.checkNotNullFromProvides(view);
    return view;
  }

  @Override public SettingsScreen get() {
    return provideView(module);
  }
}
