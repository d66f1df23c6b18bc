/*
 * Static setters that store an injected presenter and view in TariffsActivity's public fields,
 * which onCreate then reads.
 */
package ru.zenrenix.taxophone.ui.tariffs;

public final class TariffsActivityInjector {
    public static void setPresenter(TariffsActivity tariffsActivity, TariffsPresenter tariffsPresenter) {
        tariffsActivity.presenter = tariffsPresenter;
    }

    public static void setView(TariffsActivity tariffsActivity, TariffsMvpView tariffsView) {
        tariffsActivity.view = tariffsView;
    }
}
