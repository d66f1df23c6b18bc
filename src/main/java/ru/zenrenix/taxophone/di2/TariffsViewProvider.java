package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.ui.tariffs.TariffsView2;

/**
 * Each call yields a new TariffsView through the given module.
 */
public final class TariffsViewProvider implements a {
  public static TariffsView2 provideView(TariffsModule instance) {
    TariffsView2 view = instance.provideView();
    b.c(view);
    return view;
  }
}
