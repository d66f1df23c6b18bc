/*
 * Builds the about screen's content: it inflates its layout, binds seven views and fills four
 * clickable rows, a version label and the top bar from what is passed through AboutViewContract.
 * Each row's click calls a Kotlin Function0 supplied by the caller. The demo and map-terms rows
 * show or hide together with their dividers according to two flags. Top bar clicks go to a
 * BackCallback.
 */
package ru.zenrenix.taxophone.ui.about;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.mvp.base.BackCallback;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;

public final class AboutView extends BaseViewSwapLayout implements AboutViewContract {

    /**
     * Filled by ButterKnife.bind in initView; they stay null until then, and the getters below
     * return whatever is bound or set.
     */
    @BindView(R.id.about_view_privacy)
    public TextView privacyTextView;
    @BindView(R.id.about_view_user_data_change)
    public TextView userDataTextView;
    @BindView(R.id.about_view_demo)
    public TextView demoTextView;
    @BindView(R.id.about_view_demo_divider)
    public View demoTextViewDivider;
    @BindView(R.id.about_view_map_terms)
    public TextView yandexMapTermsView;
    @BindView(R.id.about_view_map_terms_divider)
    public View yandexMapTermsDivider;
    @BindView(R.id.about_view_version)
    public TextView versionTextView;


    public AboutView(Context context) {
        super(context);
        // Inflation and binding happen in the constructor, so the bound fields are ready before
        // any contract method is called.
        initView();
    }

    @Override
    protected void refreshView() {
    }

    /**
     * Configures all four rows in one pass; each call sets text from string resources and replaces
     * any earlier click listener, so calling it again rebinds the rows to the new functions.
     */
    @Override
    public void setupItems(Function0<Unit> onShowPrivacy, Function0<Unit> onUserDataChange, Function0<Unit> onShowDemo,
                           boolean isDemoVisible, Function0<Unit> onYandexClick, boolean isYandexMapTermsVisible) {
        setPrivacyItem(onShowPrivacy);
        setUserDataChangeItem(onUserDataChange);
        setupDemoItem(onShowDemo, isDemoVisible);
        setupYandexMapTerms(onYandexClick, isYandexMapTermsVisible);
    }

    @Override
    public void setTaxophoneVersion(String version) {
        getVersionTextView().setText(version);
    }

    @Override
    public void setupTopBar(TopBarView topBarView, BackCallback backCallback) {
        topBarView.setShouldShowTitle(true);
        topBarView.setTitle(topBarView.getContext().getString(R.string.activity_about_company_title));
        topBarView.setTitleBold();
        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setBackBackgroundType(BackgroundType.WHITE);
        // The top bar's click listener goes through invokeBackCallback, which drops the click when
        // no callback was given.
        topBarView.setClickListener(view -> invokeBackCallback(backCallback, view));
        topBarView.setBackButtonState(true, false);
        // Called last, after every setting above has been stored.
        topBarView.refreshView();
    }

    private void initView() {
        // Inflates with attachToRoot false and adds the result by hand, then binds, so ButterKnife
        // searches a tree that already holds the layout's children.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_about_view, this, false));
        ButterKnife.bind(this);
    }

    private static void invokeBackCallback(BackCallback backCallback, View view) {
        if (backCallback != null) {
            backCallback.call();
        }
    }

    /**
     * One flag drives both the row and its divider, so a hidden row leaves no stray divider; GONE
     * also frees the space the row took.
     */
    private void setupDemoItem(Function0<Unit> onShowDemo, boolean isDemoVisible) {
        TextView demoTextView = getDemoTextView();
        demoTextView.setText(demoTextView.getResources().getString(R.string.menu_bottom_item_guide));
        demoTextView.setOnClickListener(view -> onDemoClick(onShowDemo, view));
        demoTextView.setVisibility(isDemoVisible ? VISIBLE : GONE);
        getDemoTextViewDivider().setVisibility(isDemoVisible ? VISIBLE : GONE);
    }

    /**
     * Unlike the demo and map-terms rows, the privacy and user-data rows have no visibility flag
     * and keep whatever visibility the layout gives them.
     */
    private void setPrivacyItem(Function0<Unit> onShowPrivacy) {
        TextView privacyTextView = getPrivacyTextView();
        privacyTextView.setText(privacyTextView.getResources().getString(R.string.activity_privacy_policy_title));
        privacyTextView.setOnClickListener(view -> onPrivacyClick(onShowPrivacy, view));
    }

    private void setUserDataChangeItem(Function0<Unit> onUserDataChange) {
        TextView userDataTextView = getUserDataTextView();
        userDataTextView.setText(userDataTextView.getResources().getString(R.string.personal_data_request));
        userDataTextView.setOnClickListener(view -> onUserDataClick(onUserDataChange, view));
    }

    private void setupYandexMapTerms(Function0<Unit> onYandexClick, boolean isYandexMapTermsVisible) {
        getYandexMapTermsView().setText(getResources().getString(R.string.yandex_map_terms));
        getYandexMapTermsView().setOnClickListener(view -> onYandexTermsClick(onYandexClick, view));
        // Same pattern as the demo row: false hides both the terms row and its divider with GONE.
        getYandexMapTermsView().setVisibility(isYandexMapTermsVisible ? VISIBLE : GONE);
        getYandexMapTermsDivider().setVisibility(isYandexMapTermsVisible ? VISIBLE : GONE);
    }

    public final TextView getDemoTextView() {
        return demoTextView;
    }

    public final View getDemoTextViewDivider() {
        return demoTextViewDivider;
    }

    public final TextView getPrivacyTextView() {
        return privacyTextView;
    }

    public final TextView getUserDataTextView() {
        return userDataTextView;
    }

    public final TextView getVersionTextView() {
        return versionTextView;
    }

    public final View getYandexMapTermsDivider() {
        return yandexMapTermsDivider;
    }

    public final TextView getYandexMapTermsView() {
        return yandexMapTermsView;
    }

    /**
     * The setters swap a bound view for another; setupItems reads rows through the getters, so a
     * swap must come before it for the new view to get text and a listener.
     */
    public final void setDemoTextView(TextView demoTextView) {
        this.demoTextView = demoTextView;
    }

    public final void setDemoTextViewDivider(View divider) {
        this.demoTextViewDivider = divider;
    }

    public final void setPrivacyTextView(TextView privacyTextView) {
        this.privacyTextView = privacyTextView;
    }

    public final void setUserDataTextView(TextView userDataTextView) {
        this.userDataTextView = userDataTextView;
    }

    public final void setVersionTextView(TextView versionTextView) {
        this.versionTextView = versionTextView;
    }

    public final void setYandexMapTermsDivider(View yandexMapTermsDivider) {
        this.yandexMapTermsDivider = yandexMapTermsDivider;
    }

    public final void setYandexMapTermsView(TextView yandexMapTermsView) {
        this.yandexMapTermsView = yandexMapTermsView;
    }

    /**
     * Нажатие на показать гайд
     *
     * @param onShowDemo вызов показать гайд
     * @param v          вью которое нажали
     */
    private static final void onDemoClick(final Function0 onShowDemo, View v) {
        // No null check here, unlike invokeBackCallback: a null function passed to setupItems
        // throws NullPointerException on click.
        onShowDemo.invoke();
    }

    /**
     * Показать политику конфедициальности
     *
     * @param onShowPrivacy вызов показать политику конфедициальности
     * @param v             вью которое нажали
     */
    private static final void onPrivacyClick(final Function0 onShowPrivacy, View v) {
        // Same rule: onShowPrivacy must not be null.
        onShowPrivacy.invoke();
    }

    /**
     * Нажатие на изменение/запрос  данных пользователя
     *
     * @param onUserDataChange вызов изменения/запроса  данных пользователя
     * @param v                вью которое нажали
     */
    private static final void onUserDataClick(final Function0 onUserDataChange, View v) {
        // onUserDataChange must not be null for the click to work.
        onUserDataChange.invoke();
    }

    /**
     * Показать лицензионное соглашение карт yandex
     *
     * @param onYandexClick вызов лицензионного соглашение яндекс карт
     * @param v             вью которое нажали
     */
    private static final void onYandexTermsClick(final Function0 onYandexClick, View v) {
        // onYandexClick must not be null, or tapping the terms row throws.
        onYandexClick.invoke();
    }
}
