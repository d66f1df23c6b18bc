/*
 * Hosts the feedback screen. onCreate inflates the layout, binds the top bar and container with
 * ButterKnife, then builds an injection component around a FeedbacksModule to receive the
 * presenter and view. It then sets up the top bar with itself as the back callback, places the
 * view in the container, attaches it to the presenter, and asks the presenter to fill it. This
 * order is required: bound views and injected fields are read right after they are set. Each
 * resume logs a screen event through the presenter's analytics, and destruction is forwarded to
 * the presenter.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.di.component.FeedbacksMembersInjectorImpl;
import ru.zenrenix.taxophone.di2.FeedbacksModule;
import ru.zenrenix.taxophone.mvp.base.BackCallback;
import ru.zenrenix.taxophone.mvp.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class FeedbacksActivity extends BaseActivity implements BackCallback {

    /**
     * Shared launcher instance; start() below delegates to it.
     */
    public static final FeedbacksActivity.Launcher launcher = new FeedbacksActivity.Launcher();

    public FeedbacksPresenter presenter;
    public FeedbacksMvpView view;

    @BindView(ru.zenrenix.taxophone.R.id.content_container)
    public ViewGroup container;
    @BindView(ru.zenrenix.taxophone.R.id.standard_top_bar)
    public TopBarView topBarView;

    public static final void start(Context context) {
        launcher.start(context);
    }

    public final ViewGroup getContainer() {
        return this.container;
    }

    public final FeedbacksPresenter getPresenter() {
        return this.presenter;
    }

    public final TopBarView getTopBarView() {
        return this.topBarView;
    }

    public final FeedbacksMvpView getView() {
        return this.view;
    }

    /**
     * Fills the presenter and view fields; until this runs, getPresenter() and getView() return
     * null.
     */
    public void injectDependencies() {
        FeedbacksMembersInjectorImpl.Builder builder = FeedbacksMembersInjectorImpl.builder();
        builder.module(new FeedbacksModule(this));
        builder.build().inject(this);
    }

    /**
     * Back callback handed to the top bar; a back tap there behaves like the system back press.
     */
    @Override
    public void call() {
        this.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout must provide the standard_top_bar and content_container ids, which the
        // binding looks up as required views.
        this.setContentView(ru.zenrenix.taxophone.R.layout.activity_tariffs);
        // Binding must come before the top bar and container are read below; otherwise those
        // fields are null.
        ButterKnife.bind(this);
        this.injectDependencies();
        this.getView().setupTopBar(this.getTopBarView(), (BackCallback) this);
        // Uses the container's id as the target slot and the injected view, which must be an
        // Android View for this cast to succeed.
        this.setContainerContent(this.getContainer().getId(), (View) this.getView());
        this.getPresenter().attachView(this.getView());
        // updateView writes to the attached view, so it has to follow attachView.
        this.getPresenter().updateView();
    }

    @Override
    protected void onDestroy() {
        // The presenter is notified before the activity's own teardown runs.
        this.getPresenter().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen logs it again.
        this.navigateToFeedbacks();
    }

    private final void navigateToFeedbacks() {
        this.getPresenter().getAnalytics().logScreen(this, ActivityNames.feedbacksActivity, FeedbacksActivity.class, new Bundle());
    }

    public static final class Launcher {
        private Launcher() {
        }

        public final void start(Context context) {
            Intent intent = new Intent(context, FeedbacksActivity.class);
            // A null context makes start a no-op instead of launching.
            if (context != null) {
                context.startActivity(intent);
            }
        }
    }
}
