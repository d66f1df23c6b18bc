/*
 * Wires a TariffsActivity to a presenter and a view from one TariffsModule. The Builder needs the
 * module before build. Each inject then takes a new presenter and view from the module through the
 * provider statics and hands them to the TariffsActivityInjector setters.
 */
package ru.zenrenix.taxophone.di.component;

import dagger.internal.Preconditions;
import ru.zenrenix.taxophone.di2.TariffsModule;
import ru.zenrenix.taxophone.di2.TariffsPresenterProvider;
import ru.zenrenix.taxophone.di2.TariffsViewProvider;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivityInjector;

public final class TariffsMembersInjectorImpl implements TariffsMembersInjector {
  private final TariffsModule tariffsModule;

  private TariffsMembersInjectorImpl(TariffsModule tariffsModule) {

    this.tariffsModule = tariffsModule;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void inject(TariffsActivity activity) {
    injectTariffsActivity(activity);
  }

  private TariffsActivity injectTariffsActivity(TariffsActivity instance) {
    // The presenter is set first and the view second, and a null from the module makes the
    // provider statics throw.
    TariffsActivityInjector.setPresenter(instance, TariffsPresenterProvider.providePresenter(tariffsModule));
    TariffsActivityInjector.setView(instance, TariffsViewProvider.provideView(tariffsModule));
    return instance;
  }

  public static final class Builder {
    private TariffsModule module;

    private Builder() {
    }

    public Builder module(TariffsModule module) {
      Preconditions.checkNotNull(module);
      this.module = module;
      return this;
    }

    public TariffsMembersInjector build() {
      // Throws when module was never given, so the injector always holds a module.
      Preconditions.checkBuilderRequirement(module, TariffsModule.class);
      return new TariffsMembersInjectorImpl(module);
    }
  }
}
