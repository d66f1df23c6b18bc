/*
 * Operations the presenter can call on the settings screen: titles and subtitles for the city and
 * language links, top bar setup, and the city, language, navigation, push and mail rows. Each row
 * method takes a callback that the implementation invokes on a click or a switch change.
 */
package ru.zenrenix.taxophone.ui.settings;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.zenrenix.taxophone.mvp.base.BackCallback;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface SettingsScreen {
    void setChangeCitySubtitle(String subtitle);

    void setChangeCityTitle(int titleRes);

    void setChangeLanguageSubtitle(String subtitle);

    void setChangeLanguageTitle(int titleRes);

    void setupTopBar(TopBarView topBarView, BackCallback backCallback);

    void showChangeCity(Function0<Unit> onChangeCity, boolean isVisible);

    void showChangeLanguage(Function0<Unit> onChangeLanguage);

    void showMailInfo(Function1<? super Boolean, Unit> onChangeMailInfo, boolean isChecked, boolean isVisible, boolean isEnabled);

    void showNavigation(Function1<? super Boolean, Unit> onChangeNav, boolean isChecked);

    void showPushInfo(Function1<? super Boolean, Unit> onChangePush, boolean isChecked);
}
