/*
 * Loads the news list off the main thread, filters it and hands it to the attached view, then
 * marks the items the user opens as read. The constructor fills the public fields through the
 * application component. attachView must come before a load finishes, since showNews calls the
 * view without a check, and onDestroy clears the subscriptions that loadNews adds.
 */
package ru.zenrenix.taxophone.ui.news;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.guides.GuidesProvider;
import ru.zenrenix.taxophone.core.location.LocationProvider;
import ru.zenrenix.taxophone.core.news.model.NewsItem;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.news.NewsRepository;
import ru.zenrenix.taxophone.push.PushManager;
import ru.zenrenix.taxophone.settings.GroupManager;

/**
 * Loads the section's news for the view and marks the items the user opens as read. The public
 * fields are filled by NewsPresenterInjector.
 */
public final class NewsPresenter2 implements NewsPresenter, NewsListWrapperView.NewsListener {
    public Logger loggingProvider;
    public NewsRepository newsProvider;
    public GroupManager vtmGroupProvider;
    public AnalyticsTracker analyticsProvider;
    public GuidesProvider guidesProvider;
    public PushManager pushProvider;
    public LocationProvider locationProvider;

    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private NewsViewContract view;
    /**
     * The list last shown, after filtering. onNewsItemOpened looks items up here, so it is empty
     * until the first load result.
     */
    private List<NewsItem> shownNews = new ArrayList<>();

    public NewsPresenter2(Context context) {
        this.context = context;
        injectDependencies();
    }

    public void injectDependencies() {
        TaxophoneApplication.getApplication().getInjector().getComponent().injectNewsPage(this);
    }

    @Override
    public void attachView(NewsViewContract view) {
        this.view = view;
    }

    @Override
    public AnalyticsTracker getAnalytics() {
        return analyticsProvider;
    }

    /**
     * A failed server request falls back to the stored list.
     */
    @Override
    public void loadNews(boolean refresh, int filter) {
        // Read once here and reused by the fallback, so a section change during the request does
        // not change which stored list is read.
        String section = vtmGroupProvider.getActiveSectionName();
        Single<List<NewsItem>> source = refresh
                ? newsProvider.refreshNews().onErrorResumeNext(error -> {
                    loggingProvider.logException(error);
                    return newsProvider.loadNews(section);
                })
                : newsProvider.loadNews(section);
        // Work runs on the io scheduler, and the result arrives on the main thread for the view.
        // An error on either path is only logged, and the view keeps what it showed. The
        // subscription is kept so onDestroy can cancel it.
        disposables.add(source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(news -> showNews(news, filter), loggingProvider::logException));
    }

    private void showNews(List<NewsItem> news, int filter) {
        // A fresh list each time, so a new load replaces the shown items. For example, five items
        // with two actions give two with filter 1 and five with filter -1.
        shownNews = new ArrayList<>();
        for (NewsItem item : news) {
            if (filter != 1 || item.isAction()) {
                shownNews.add(item);
            }
        }
        view.showNews(shownNews, this);
    }

    /**
     * The unread counter drops only for an item that was unread in the shown list.
     */
    @Override
    public void onNewsItemOpened(NewsItem newsItem) {
        for (NewsItem item : shownNews) {
            // Ids are compared by equals, so items without an id never match. Already-read items
            // are skipped, so each matching unread item is marked only once.
            if (!item.isRead() && item.getItemId() != null && item.getItemId().equals(newsItem.getItemId())) {
                item.setRead(true);
                newsProvider.markNewsRead(item.getTmKey());
            }
        }
        // These run even when no shown item matched.
        newsProvider.updateItem(newsItem);
        analyticsProvider.logNewsItemOpened();
    }

    @Override
    public void onEndReached() {
        // The whole list is shown at once; there is nothing more to load.
    }

    @Override
    public void onDestroy() {
        // clear disposes the pending loads but leaves the container usable for later ones.
        disposables.clear();
    }
}
