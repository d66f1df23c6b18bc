/*
 * Screen that hosts the about view. onCreate binds the layout views, builds the dependency
 * component, hands the container to the view and walks the presenter through attachView, init,
 * onViewCreated and start. The top bar's back press returns here through BackCallback.call, and
 * each resume logs the screen through the presenter's analytics tracker. Launching goes through
 * the single Launcher instance.
 */
package ru.zenrenix.taxophone.ui.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.di.component.DaggerAboutComponent;
import ru.zenrenix.taxophone.di2.AboutModule;
import ru.zenrenix.taxophone.mvp.base.BackCallback;
import ru.zenrenix.taxophone.mvp.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class AboutActivity extends BaseActivity implements BackCallback {

    public static final Launcher launcher = new Launcher();

    public AboutViewContract view;
    public AboutPresenter presenter;

    @BindView(R.id.standard_top_bar)
    public TopBarView topBarView;
    @BindView(R.id.content_container)
    public ViewGroup container;

    /**
     * Статический для запуска.
     */
    public static void start(Context context) {
        launcher.start(context);
    }

    public final ViewGroup getContainer() {
        return container;
    }

    public final AboutPresenter getPresenter() {
        return presenter;
    }

    public final TopBarView getTopBarView() {
        return topBarView;
    }

    public final AboutViewContract getView() {
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tariffs);
        // Binding comes first so topBarView and container exist; injection follows so getView and
        // getPresenter return set values before the calls below.
        ButterKnife.bind(this);
        injectDependencies();

        getView().setupTopBar(topBarView, this);
        // The contract is cast to View, so the injected view must be a View subclass or this
        // throws ClassCastException.
        setContainerContent(container.getId(), (View) getView());
        getPresenter().attachView(getView());
        getPresenter().init();
        getPresenter().onViewCreated();
        getPresenter().start();
    }

    @Override
    protected void onDestroy() {
        // The presenter is torn down before the activity's own destroy runs.
        getPresenter().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen logs it again.
        navigateToAbout();
    }

    public void injectDependencies() {
        DaggerAboutComponent.builder()
                .setAppModule(new AboutModule(this))
                .build().inject(this);
    }

    @Override
    public void call() {
        // Reached when the top bar fires the callback passed to setupTopBar.
        onBackPressed();
    }

    private void navigateToAbout() {
        getPresenter().getNavigator().logScreen(this, ActivityNames.aboutActivity, AboutActivity.class, new Bundle());
    }

    public static final class Launcher {
        public final void start(Context context) {
            Intent intent = new Intent(context, AboutActivity.class);
            if (context != null) {
                context.startActivity(intent);
            }
        }

        private Launcher() {
        }
    }
}
