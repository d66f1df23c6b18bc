/*
 * The two calls a news screen answers: fill a given top bar, and show news items with a listener.
 */
package ru.zenrenix.taxophone.ui.news;

import java.util.List;

import ru.zenrenix.taxophone.core.news.model.NewsItem;
import ru.zenrenix.taxophone.mvp.base.BackCallback;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface NewsViewContract {
    /**
     * titleRes is a string resource id; NewsView resolves it through the top bar's own context.
     */
    void setupTopBar(TopBarView topBarView, int titleRes, BackCallback backCallback);

    /**
     * The listener hears which item the user opened.
     */
    void showNews(List<NewsItem> news, NewsListWrapperView.NewsListener listener);
}
