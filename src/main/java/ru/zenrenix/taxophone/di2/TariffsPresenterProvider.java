package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenter;

/**
 * Each call yields a new TariffsPresenterImpl through the given module.
 */
public final class TariffsPresenterProvider implements a {
  public static TariffsPresenter providePresenter(TariffsModule instance) {
    TariffsPresenter presenter = instance.providePresenter();
    b.c(presenter);
    return presenter;
  }
}
