/*
 * Declares the one call that fills a TariffsActivity's dependencies.
 */
package ru.zenrenix.taxophone.di.component;

import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;

public interface TariffsMembersInjector {
  void inject(TariffsActivity activity);
}
