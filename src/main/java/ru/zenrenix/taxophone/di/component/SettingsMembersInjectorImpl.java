/*
 * Wires a SettingsActivity to a presenter and a view built from one SettingsModule. A caller gets
 * a Builder, sets the module and calls build. Each inject then requests a presenter and a view
 * through the provider statics and passes them to SettingsInjector.
 */
package ru.zenrenix.taxophone.di.component;

import dagger.internal.Preconditions;
import ru.zenrenix.taxophone.di2.SettingsModule;
import ru.zenrenix.taxophone.di2.SettingsPresenterProvider;
import ru.zenrenix.taxophone.di2.SettingsViewProvider;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.ui.settings.SettingsInjector;

public final class SettingsMembersInjectorImpl implements SettingsMembersInjector {
  private final SettingsModule settingsModule;

  private SettingsMembersInjectorImpl(SettingsModule settingsModule) {

    this.settingsModule = settingsModule;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void inject(SettingsActivity activity) {
    injectSettingsActivity(activity);
  }

  private SettingsActivity injectSettingsActivity(SettingsActivity instance) {
    // The presenter is injected before the view, and the provider statics throw if the module
    // yields null.
    SettingsInjector.injectPresenter(instance, SettingsPresenterProvider.providePresenter(settingsModule));
    SettingsInjector.injectView(instance, SettingsViewProvider.provideView(settingsModule));
    return instance;
  }

  public static final class Builder {
    private SettingsModule module;

    private Builder() {
    }

    public Builder module(SettingsModule module) {
      Preconditions.checkNotNull(module);
      this.module = module;
      return this;
    }

    public SettingsMembersInjector build() {
      // Throws if module was never set, so a built injector always has a module to draw from.
      Preconditions.checkBuilderRequirement(module, SettingsModule.class);
      return new SettingsMembersInjectorImpl(module);
    }
  }
}
