/*
 * Hands out Tariffs views from a TariffsModule. get and TariffsMembersInjectorImpl both use the
 * static provideView, which throws when the module returns null.
 */
package ru.zenrenix.taxophone.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.ui.tariffs.TariffsMvpView;

public final class TariffsViewProvider implements Provider {
  private final TariffsModule module;

  public TariffsViewProvider(TariffsModule module) {
    this.module = module;
  }

  public static TariffsMvpView provideView(TariffsModule instance) {
    TariffsMvpView view = instance.provideView();
    Preconditions.checkNotNullFromProvides(view);
    return view;
  }

  @Override public TariffsMvpView get() {
    return provideView(module);
  }
}
