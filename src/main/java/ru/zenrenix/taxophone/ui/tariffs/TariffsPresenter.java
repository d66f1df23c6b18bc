/*
 * Presenter contract for the tariffs screen. It exposes the analytics tracker used for screen
 * logging and triggers tariff loading.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.mvp.base.BasePresenter;

public interface TariffsPresenter extends BasePresenter<TariffsMvpView> {
    AnalyticsTracker getRouter();

    void loadTariffs();
}
