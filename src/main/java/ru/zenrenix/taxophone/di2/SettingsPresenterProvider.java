/*
 * Hands out Settings presenters from a SettingsModule. The static providePresenter, which
 * SettingsMembersInjectorImpl also calls, asks the module each time and throws if it returns null.
 */
package ru.zenrenix.taxophone.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.ui.settings.SettingsPresenter;

public final class SettingsPresenterProvider implements Provider {
  private final SettingsModule module;

  public SettingsPresenterProvider(SettingsModule module) {
    this.module = module;
  }

  public static SettingsPresenter providePresenter(SettingsModule instance) {
    SettingsPresenter presenter = instance.providePresenter();
    Preconditions.checkNotNullFromProvides(presenter);
    return presenter;
  }

  @Override public SettingsPresenter get() {
    return providePresenter(module);
  }
}
