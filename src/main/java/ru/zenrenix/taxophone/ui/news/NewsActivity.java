/*
 * Hosts the news list screen. launch packs the refresh, filter and exit flags into the intent, and
 * onCreate reads them back to set the top bar title, insert the view and ask the presenter to
 * load. The presenter and view are public fields filled by injectDependencies, which must run
 * before either is used. Back, whether from the system or from the top bar through call, may open
 * the main screen first.
 */
package ru.zenrenix.taxophone.ui.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.di.component.NewsMembersInjectorImpl;
import ru.zenrenix.taxophone.di2.NewsModule;
import ru.zenrenix.taxophone.mvp.base.BackCallback;
import ru.zenrenix.taxophone.mvp.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * News and actions of the current section. The extras say whether the list is asked from the
 * server, whether only actions are shown (filter 1; -1 shows everything) and whether leaving the
 * screen opens the main screen.
 */
public final class NewsActivity extends BaseActivity implements BackCallback {

    public NewsPresenter presenter;
    public NewsViewContract view;

    private ViewGroup container;
    private TopBarView topBarView;

    /**
     * tab names the callers' page; the screen shows a single list, so it selects nothing.
     */
    public static void launch(Activity activity, boolean refresh, int tab, int filter, boolean openMainOnExit) {
        Intent intent = new Intent(activity, NewsActivity.class);
        intent.putExtra("refresh", refresh);
        intent.putExtra("filter", filter);
        intent.putExtra("open_main_on_exit", openMainOnExit);
        activity.startActivity(intent);
    }

    /**
     * Same as launch, for callers that use this name.
     */
    public static void start(Activity activity, boolean refresh, int tab, int filter, boolean openMainOnExit) {
        launch(activity, refresh, tab, filter, openMainOnExit);
    }

    public final NewsPresenter getPresenter() {
        return presenter;
    }

    public final NewsViewContract getView() {
        return view;
    }

    public void injectDependencies() {
        NewsMembersInjectorImpl.builder()
                .module(new NewsModule(this))
                .build()
                .inject(this);
    }

    @Override
    public void call() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // MainActivity.open runs before super.onBackPressed, so the main screen is started as this
        // one closes.
        if (getIntent().getBooleanExtra("open_main_on_exit", false)) {
            MainActivity.open(this);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        topBarView = findViewById(R.id.standard_top_bar);
        container = findViewById(R.id.content_container);
        // Fills the presenter and the view; every getView and getPresenter call below depends on
        // it.
        injectDependencies();

        Intent intent = getIntent();
        // A missing filter reads as -1, which shows everything; 1 also switches the title to the
        // actions one.
        int filter = intent.getIntExtra("filter", -1);
        getView().setupTopBar(topBarView, filter == 1 ? R.string.actions_tab_title : R.string.nav_item_news, this);
        setContainerContent(container.getId(), (View) getView());
        // The view is attached before loadNews so the presenter has somewhere to show the result.
        // A missing refresh extra means a server request.
        getPresenter().attachView(getView());
        getPresenter().loadNews(intent.getBooleanExtra("refresh", true), filter);
    }

    @Override
    protected void onDestroy() {
        // With NewsPresenter2 this clears its pending loads before the activity goes away.
        getPresenter().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, so returning to the screen counts again.
        getPresenter().getAnalytics().logScreen(this, ActivityNames.newsActivity, NewsActivity.class, new Bundle());
    }
}
