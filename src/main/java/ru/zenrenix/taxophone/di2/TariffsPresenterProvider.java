/*
 * Hands out Tariffs presenters from a TariffsModule. The static providePresenter, also called by
 * TariffsMembersInjectorImpl, asks the module each time and throws if it returns null.
 */
package ru.zenrenix.taxophone.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenter;

public final class TariffsPresenterProvider implements Provider {
  private final TariffsModule module;

  public TariffsPresenterProvider(TariffsModule module) {
    this.module = module;
  }

  public static TariffsPresenter providePresenter(TariffsModule instance) {
    TariffsPresenter presenter = instance.providePresenter();
    Preconditions.checkNotNullFromProvides(presenter);
    return presenter;
  }

  @Override public TariffsPresenter get() {
    return providePresenter(module);
  }
}
