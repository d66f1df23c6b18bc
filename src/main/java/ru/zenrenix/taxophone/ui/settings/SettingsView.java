/*
 * Builds the settings screen as a view. The constructor inflates the layout, binds the rows, and
 * makes taps on the outer city and language rows click the link views' own clickables. The show
 * methods style each row and install the presenter's callback, so a tap on an outer row or its
 * link, or a switch change, ends in that callback. Switch states are boxed to Boolean on the way.
 * setupTopBar styles the activity's top bar and turns its click into the BackCallback. Each row
 * getter throws until ButterKnife has bound its field, and again after unbind.
 */
package ru.zenrenix.taxophone.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.mvp.base.BackCallback;
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class SettingsView extends BaseViewSwapLayout implements SettingsScreen {

    /**
     * The outer row area. Its click, like that of the language row below, is forwarded to the
     * clickable inside the matching link view rather than handled here.
     */
    @BindView(R.id.layout_settings_change_city_clickable)
    public View changeCityClickable;
    @BindView(R.id.layout_settings_change_city)
    public LinkToOtherViewView changeCityView;
    @BindView(R.id.layout_settings_change_language_clickable)
    public View changeLanguageClickable;
    @BindView(R.id.layout_settings_change_language)
    public LinkToOtherViewView changeLanguageView;
    @BindView(R.id.layout_settings_geo_location)
    public TaxophoneCheckbox navigationItem;
    @BindView(R.id.layout_settings_push_info)
    public TaxophoneCheckbox pushInfoItem;
    @BindView(R.id.layout_settings_mail_info)
    public TaxophoneCheckbox mailInfoItem;

    // Clicks on the outer rows are forwarded to the link views' own clickables.
    private final void bindClickListeners() {
        SettingsView settingsView = this;
        // Each forwarded click is posted to the view's message queue, so performClick on the inner
        // clickable runs after the current click has finished dispatching rather than inside it.
        getChangeCityClickable().setOnClickListener(view -> postCityClick(settingsView, view));
        getChangeLanguageClickable().setOnClickListener(view -> postLanguageClick(settingsView, view));
    }

    private static final void postCityClick(SettingsView settingsView, View view) {
        view.post(() -> performCityClick(settingsView));
    }

    private static final void performCityClick(SettingsView settingsView) {
        // Runs the listener that showChangeCity placed on the link's clickable, so the outer row
        // and the link share one callback.
        settingsView.getChangeCityView().getClickable().performClick();
    }

    private static final void postLanguageClick(SettingsView settingsView, View view) {
        view.post(() -> performLanguageClick(settingsView));
    }

    private static final void performLanguageClick(SettingsView settingsView) {
        settingsView.getChangeLanguageView().getClickable().performClick();
    }

    private final void initViews() {
        // Inflating with this view as parent but with attachToRoot false resolves the layout
        // params against this view; addView then attaches the result.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_settings_view, this, false));
        // bind must follow addView so that the row ids can be found, and precede
        // bindClickListeners, whose getters throw on unbound fields.
        ButterKnife.bind(this);
        bindClickListeners();
    }

    /**
     * These adapt Android listeners to the presenter's callbacks; the clicked View argument is
     * ignored.
     */
    private static final void notifyCityClick(Function0<Unit> onChangeCity, View view) {
        onChangeCity.invoke();
    }

    private static final void notifyLanguageClick(Function0<Unit> onChangeLanguage, View view) {
        onChangeLanguage.invoke();
    }

    /**
     * The switch state is boxed because Function1 takes an object argument, so true is passed as
     * Boolean.TRUE.
     */
    private static final void notifyMailInfoChanged(Function1<? super Boolean, Unit> onChangeMailInfo, boolean isChecked) {
        onChangeMailInfo.invoke(Boolean.valueOf(isChecked));
    }

    private static final void notifyNavigationChanged(Function1<? super Boolean, Unit> onChangeNav, boolean isChecked) {
        onChangeNav.invoke(Boolean.valueOf(isChecked));
    }

    private static final void notifyPushInfoChanged(Function1<? super Boolean, Unit> onChangePush, boolean isChecked) {
        onChangePush.invoke(Boolean.valueOf(isChecked));
    }

    private static final void notifyTopBarClick(BackCallback backCallback, View view) {
        // With a null callback, a top bar click does nothing.
        if (backCallback != null) {
            backCallback.call();
        }
    }

    /**
     * Nothing to refresh here; rows change only through the show and set methods.
     */
    @Override
    protected void refreshView() {
    }

    public final View getChangeCityClickable() {
        View view = changeCityClickable;
        if (view != null) {
            return view;
        }
        // This throws when the row is unbound, either before binding or after unbind.
        Intrinsics.throwUninitializedPropertyAccessException("changeCityClickable");
        throw null;
    }

    public final LinkToOtherViewView getChangeCityView() {
        LinkToOtherViewView linkToOtherViewView = changeCityView;
        if (linkToOtherViewView != null) {
            return linkToOtherViewView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("changeCityView");
        throw null;
    }

    public final View getChangeLanguageClickable() {
        View view = changeLanguageClickable;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("changeLanguageClickable");
        throw null;
    }

    public final LinkToOtherViewView getChangeLanguageView() {
        LinkToOtherViewView linkToOtherViewView = changeLanguageView;
        if (linkToOtherViewView != null) {
            return linkToOtherViewView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("changeLanguageView");
        throw null;
    }

    public final TaxophoneCheckbox getMailInfoItem() {
        TaxophoneCheckbox taxophoneCheckbox = mailInfoItem;
        if (taxophoneCheckbox != null) {
            return taxophoneCheckbox;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mailInfoItem");
        throw null;
    }

    public final TaxophoneCheckbox getNavigationItem() {
        TaxophoneCheckbox taxophoneCheckbox = navigationItem;
        if (taxophoneCheckbox != null) {
            return taxophoneCheckbox;
        }
        Intrinsics.throwUninitializedPropertyAccessException("navigationItem");
        throw null;
    }

    public final TaxophoneCheckbox getPushInfoItem() {
        TaxophoneCheckbox taxophoneCheckbox = pushInfoItem;
        if (taxophoneCheckbox != null) {
            return taxophoneCheckbox;
        }
        Intrinsics.throwUninitializedPropertyAccessException("pushInfoItem");
        throw null;
    }

    public final void setChangeCityClickable(View view) {
        changeCityClickable = view;
    }

    @Override
    public void setChangeCitySubtitle(String subtitle) {
        getChangeCityView().setSubtitle(subtitle);
    }

    @Override
    public void setChangeCityTitle(int titleRes) {
        // A title resource of 0 is ignored and the current city title kept. setChangeLanguageTitle
        // below has no such check and passes 0 through.
        if (titleRes != 0) {
            getChangeCityView().setTextResource(titleRes);
        }
    }

    public final void setChangeCityView(LinkToOtherViewView linkToOtherViewView) {
        changeCityView = linkToOtherViewView;
    }

    public final void setChangeLanguageClickable(View view) {
        changeLanguageClickable = view;
    }

    @Override
    public void setChangeLanguageSubtitle(String subtitle) {
        getChangeLanguageView().setSubtitle(subtitle);
    }

    @Override
    public void setChangeLanguageTitle(int titleRes) {
        getChangeLanguageView().setTextResource(titleRes);
    }

    public final void setChangeLanguageView(LinkToOtherViewView linkToOtherViewView) {
        changeLanguageView = linkToOtherViewView;
    }

    public final void setMailInfoItem(TaxophoneCheckbox taxophoneCheckbox) {
        mailInfoItem = taxophoneCheckbox;
    }

    public final void setNavigationItem(TaxophoneCheckbox taxophoneCheckbox) {
        navigationItem = taxophoneCheckbox;
    }

    public final void setPushInfoItem(TaxophoneCheckbox taxophoneCheckbox) {
        pushInfoItem = taxophoneCheckbox;
    }

    /**
     * initViews runs in the constructor, so every row is bound and the row forwarding is wired as
     * soon as the view exists.
     */
    public SettingsView(Context context) {
        super(context);
        initViews();
    }

    @Override
    public void setupTopBar(TopBarView topBarView, BackCallback backCallback) {
        topBarView.setShouldShowTitle(true);
        String title = topBarView.getContext().getString(R.string.nav_item_settings);
        topBarView.setTitle(title);
        topBarView.setTitleBold();
        // The same white background type is used for the bar and for its back button.
        BackgroundType backgroundType = BackgroundType.WHITE;
        topBarView.setBackgroundType(backgroundType);
        topBarView.setBackBackgroundType(backgroundType);
        // Top bar clicks go to notifyTopBarClick, which calls the activity's back action.
        topBarView.setClickListener(view -> notifyTopBarClick(backCallback, view));
        topBarView.setBackButtonState(true, false);
        // refreshView is called last, after every property above has been set.
        topBarView.refreshView();
    }

    @Override
    public void showChangeCity(Function0<Unit> onChangeCity, boolean isVisible) {
        LinkToOtherViewView cityView = getChangeCityView();
        cityView.setArrowColor(R.color.settings_text_color);
        cityView.makeLinkBold();
        cityView.setTextColor(R.color.settings_text_color);
        // Each call replaces the clickable's listener, so only the latest onChangeCity is invoked.
        cityView.getClickable().setOnClickListener(view -> notifyCityClick(onChangeCity, view));
        cityView.refreshView();
        // 0 and 8 are View.VISIBLE and View.GONE, so a hidden row takes no layout space.
        cityView.setVisibility(isVisible ? 0 : 8);
    }

    @Override
    public void showChangeLanguage(Function0<Unit> onChangeLanguage) {
        LinkToOtherViewView languageView = getChangeLanguageView();
        languageView.makeLinkBold();
        languageView.setArrowColor(R.color.settings_text_color);
        languageView.setTextColor(R.color.settings_text_color);
        languageView.getClickable().setOnClickListener(view -> notifyLanguageClick(onChangeLanguage, view));
        languageView.refreshView();
    }

    @Override
    public void showMailInfo(Function1<? super Boolean, Unit> onChangeMailInfo, boolean isChecked, boolean isVisible, boolean isEnabled) {
        getMailInfoItem().setTitleText(R.string.about_company_activity_mail_informing);
        getMailInfoItem().setDescText(R.string.about_company_activity_mail_informing_comment);
        // The checked state is set before the new switch listener is installed, so the new
        // callback is not yet in place while setChecked runs.
        getMailInfoItem().setChecked(isChecked);
        getMailInfoItem().setSwitchListener(checked -> notifyMailInfoChanged(onChangeMailInfo, checked));
        // isEnabled and isVisible apply only to the mail row. The navigation and push rows below
        // take neither, and keep their current enabled state and visibility.
        getMailInfoItem().setEnabled(isEnabled);
        getMailInfoItem().setVisibility(isVisible ? 0 : 8);
    }

    @Override
    public void showNavigation(Function1<? super Boolean, Unit> onChangeNav, boolean isChecked) {
        getNavigationItem().setTitleText(R.string.gps_request);
        getNavigationItem().setDescText(R.string.gps_request_description);
        getNavigationItem().setChecked(isChecked);
        getNavigationItem().setSwitchListener(checked -> notifyNavigationChanged(onChangeNav, checked));
    }

    @Override
    public void showPushInfo(Function1<? super Boolean, Unit> onChangePush, boolean isChecked) {
        getPushInfoItem().setTitleText(R.string.push_request);
        getPushInfoItem().setDescText(R.string.push_request_description);
        getPushInfoItem().setChecked(isChecked);
        getPushInfoItem().setSwitchListener(checked -> notifyPushInfoChanged(onChangePush, checked));
    }
}
