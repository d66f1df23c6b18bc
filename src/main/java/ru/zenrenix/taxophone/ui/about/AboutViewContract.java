/*
 * Operations the about view offers: filling the rows with click actions and visibility flags,
 * setting up the top bar, and showing the version text.
 */
package ru.zenrenix.taxophone.ui.about;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.zenrenix.taxophone.mvp.base.BackCallback;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AboutViewContract {

    void setupItems(Function0<Unit> onShowPrivacy, Function0<Unit> onUserDataChange, Function0<Unit> onShowDemo,
                    boolean isDemoVisible, Function0<Unit> onYandexClick, boolean isYandexMapTermsVisible);

    void setupTopBar(TopBarView topBarView, BackCallback backCallback);

    void setTaxophoneVersion(String version);
}
