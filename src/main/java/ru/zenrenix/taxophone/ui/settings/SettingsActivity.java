/*
 * Hosts the settings screen. onCreate binds the top bar and content container, injects the
 * presenter and screen, and wires the top bar's back action to this activity. It then places the
 * screen view into the container and attaches it to the presenter. Each onResume resumes and
 * refreshes the presenter and logs the screen, and onPause detaches the view. The presenter and
 * view fields are filled by injection and the view fields by the ButterKnife binding, so each
 * getter throws until its step has run.
 */
package ru.zenrenix.taxophone.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import kotlin.jvm.internal.Intrinsics;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.di.component.SettingsMembersInjectorImpl;
import ru.zenrenix.taxophone.di2.SettingsModule;
import ru.zenrenix.taxophone.mvp.base.BackCallback;
import ru.zenrenix.taxophone.mvp.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class SettingsActivity extends BaseActivity implements BackCallback {

    public SettingsPresenter presenter;

    public SettingsScreen view;

    @BindView(R.id.standard_top_bar)
    public TopBarView topBarView;
    @BindView(R.id.content_container)
    public ViewGroup container;

    /**
     * One shared launcher; start delegates to it so that callers need only a Context to open the
     * screen.
     */
    public static final Launcher launcher = new Launcher();

    public static void start(Context context) {
        launcher.launch(context);
    }

    /**
     * Logs the screen under its analytics name with an empty Bundle. It runs on every onResume, so
     * each return to the screen logs it again.
     */
    private void navigateToSelf() {
        getPresenter()
                .getRouter()
                .logScreen(this, ActivityNames.settingsActivity,
                        SettingsActivity.class, new Bundle());
    }

    public final ViewGroup getContainer() {
        ViewGroup viewGroup = container;
        if (viewGroup != null) {
            return viewGroup;
        }
        // The helper always throws UninitializedPropertyAccessException, so the throw null after
        // it is never reached; every getter here follows this pattern.
        Intrinsics.throwUninitializedPropertyAccessException("container");
        throw null;
    }

    public final SettingsPresenter getPresenter() {
        SettingsPresenter settingsPresenter = presenter;
        if (settingsPresenter != null) {
            return settingsPresenter;
        }
        Intrinsics.throwUninitializedPropertyAccessException("presenter");
        throw null;
    }

    public final TopBarView getTopBarView() {
        TopBarView topBar = topBarView;
        if (topBar != null) {
            return topBar;
        }
        Intrinsics.throwUninitializedPropertyAccessException("topBarView");
        throw null;
    }

    public final SettingsScreen getView() {
        SettingsScreen settingsScreen = view;
        if (settingsScreen != null) {
            return settingsScreen;
        }
        Intrinsics.throwUninitializedPropertyAccessException("view");
        throw null;
    }

    /**
     * The module receives this activity, and inject fills presenter and view on it.
     */
    public void injectDependencies() {
        SettingsMembersInjectorImpl.Builder builder = SettingsMembersInjectorImpl.builder();
        builder.module(new SettingsModule(this));
        builder.build().inject(this);
    }

    /**
     * The back action handed to the top bar through setupTopBar; it routes to the normal back
     * handling.
     */
    @Override
    public void call() {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Order matters here. The layout must be set before ButterKnife.bind can find the top bar
        // and container, and injection must run before getView and getPresenter, which throw on
        // unset fields.
        setContentView(R.layout.activity_tariffs);
        ButterKnife.bind(this);
        injectDependencies();
        SettingsScreen screen = getView();
        TopBarView topBar = getTopBarView();
        BackCallback backCallback = this;
        screen.setupTopBar(topBar, backCallback);
        // The cast throws ClassCastException if the injected SettingsScreen is not a View.
        setContainerContent(getContainer().getId(), (View) getView());
        SettingsPresenter settingsPresenter = getPresenter();
        SettingsScreen attachedScreen = getView();
        settingsPresenter.attachView(attachedScreen);
        getPresenter().initialize();
    }

    @Override
    protected void onPause() {
        getPresenter().detachView();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPresenter().resume();
        getPresenter().refresh();
        navigateToSelf();
    }

    // Opens the settings screen from any context.
    public static final class Launcher {
        private Launcher() {
        }

        public final void launch(Context context) {
            Intent intent = new Intent(context, SettingsActivity.class);
            // A null context is ignored, although the Intent has already been built.
            if (context != null) {
                context.startActivity(intent);
            }
        }
    }
}
