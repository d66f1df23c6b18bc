/*
 * Contract for the tariffs screen's view: it wires the top bar's back action and displays the
 * tariff text.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import ru.zenrenix.taxophone.mvp.base.BackCallback;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface TariffsMvpView {
    void setupTopBar(TopBarView topBarView, BackCallback backCallback);

    void showTariffs(String text);
}
