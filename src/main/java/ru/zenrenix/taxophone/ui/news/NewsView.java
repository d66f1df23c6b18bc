/*
 * A swap layout holding a single NewsListWrapperView, which is created and added in the
 * constructor and is the only child added here. setupTopBar configures a TopBarView that the
 * caller passes in and owns. showNews passes the items and listener on to the wrapper.
 */
package ru.zenrenix.taxophone.ui.news;

import android.content.Context;

import java.util.List;

import ru.zenrenix.taxophone.core.news.model.NewsItem;
import ru.zenrenix.taxophone.mvp.base.BackCallback;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;

/**
 * The news screen's content: one list of news and actions.
 */
public final class NewsView extends BaseViewSwapLayout implements NewsViewContract {
    private final NewsListWrapperView newsListView;

    public NewsView(Context context) {
        super(context);
        // The wrapper is built in code, so it gets no attribute set.
        newsListView = new NewsListWrapperView(context, null);
        addView(newsListView);
    }

    @Override
    public void setupTopBar(TopBarView topBarView, int titleRes, BackCallback backCallback) {
        topBarView.setShouldShowTitle(true);
        topBarView.setTitle(topBarView.getContext().getString(titleRes));
        topBarView.setTitleBold();
        // The listener ignores the clicked view and always calls backCallback.
        topBarView.setClickListener(view -> backCallback.call());
        topBarView.setBackButtonState(true, false);
        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setBackBackgroundType(BackgroundType.WHITE);
        // Called after every setting above, so the refresh sees them all.
        topBarView.refreshView();
    }

    @Override
    public void showNews(List<NewsItem> news, NewsListWrapperView.NewsListener listener) {
        // Listener first, then the list, then onShow, so the wrapper already has both when it is
        // shown.
        newsListView.setListener(listener);
        newsListView.setNewsList(news);
        newsListView.onShow();
    }
}
