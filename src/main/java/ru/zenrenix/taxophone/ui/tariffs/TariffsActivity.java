/*
 * Screen that shows tariff text. onCreate binds the layout views, injects the presenter and view,
 * places the view in the content container and has the presenter load tariffs into it. The
 * activity also acts as the top bar's back callback, and it logs a screen view each time it
 * resumes.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.di.component.TariffsMembersInjectorImpl;
import ru.zenrenix.taxophone.di2.TariffsModule;
import ru.zenrenix.taxophone.mvp.base.BackCallback;
import ru.zenrenix.taxophone.mvp.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class TariffsActivity extends BaseActivity implements BackCallback {
    public static final Companion companion = new Companion();

    /**
     * Filled by ButterKnife through TariffsActivity_ViewBinding. TariffsActivityInjector sets
     * presenter and view from outside this class.
     */
    @BindView(R.id.content_container)
    public ViewGroup container;
    public TariffsPresenter presenter;
    @BindView(R.id.standard_top_bar)
    public TopBarView topBarView;
    public TariffsMvpView view;

    public static final void start(Context context) {
        companion.start(context);
    }

    private final void logScreenView() {
        // Sends the screen name and class to the presenter's analytics tracker, with an empty
        // extras bundle.
        getPresenter().getRouter().logScreen(this, ActivityNames.tariffsActivity, TariffsActivity.class, new Bundle());
    }

    public final ViewGroup getContainer() {
        return container;
    }

    public final TariffsPresenter getPresenter() {
        return presenter;
    }

    public final TopBarView getTopBarView() {
        return topBarView;
    }

    public final TariffsMvpView getView() {
        return view;
    }

    /**
     * Builds a component around a module that holds this activity, then injects into this
     * activity. onCreate calls this before it reads presenter or view.
     */
    public void injectDependencies() {
        TariffsMembersInjectorImpl.Builder builder = TariffsMembersInjectorImpl.builder();
        builder.module(new TariffsModule(this));
        builder.build().inject(this);
    }

    @Override
    public void call() {
        // A back tap on the top bar runs normal back handling, because this activity is passed to
        // setupTopBar as the callback.
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before ButterKnife.bind, which looks up container and topBarView
        // inside it.
        setContentView(R.layout.activity_tariffs);
        ButterKnife.bind(this);
        injectDependencies();
        getView().setupTopBar(getTopBarView(), this);
        // The cast requires the injected TariffsMvpView to be a View.
        setContainerContent(getContainer().getId(), (View) getView());
        // The view is attached before loadTariffs, which pushes text straight into it.
        getPresenter().attachView(getView());
        getPresenter().onStart();
        getPresenter().loadTariffs();
    }

    @Override
    protected void onDestroy() {
        getPresenter().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        logScreenView();
    }

    public static final class Companion {
        private Companion() {
        }

        public final void start(Context context) {
            Intent intent = new Intent(context, TariffsActivity.class);
            // A null context starts nothing.
            if (context != null) {
                context.startActivity(intent);
            }
        }
    }
}
