/*
 * Builds Tariffs parts from one Context. providePresenter makes a new TariffsPresenterImpl without
 * the Context, while provideView makes a new TariffsView that receives it. The constructor still
 * rejects a null Context by throwing.
 */
package ru.zenrenix.taxophone.di2;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenter;
import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenterImpl;
import ru.zenrenix.taxophone.ui.tariffs.TariffsView;
import ru.zenrenix.taxophone.ui.tariffs.TariffsMvpView;

public final class TariffsModule {
  private final Context context;

  public TariffsModule(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    this.context = context;
  }

  public final TariffsPresenter providePresenter() {
    return new TariffsPresenterImpl();
  }

  public final TariffsMvpView provideView() {
    return new TariffsView(context);
  }
}
