package ru.zenrenix.taxophone.news.data;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.core.database.AppDatabase;
import ru.zenrenix.taxophone.core.news.model.NewsItem;

/**
 * News rows keyed by tmKey. Started writes are kept in disposables, so dispose can cancel them.
 */
public class NewsLocalStore {
    private final PublishSubject<Object> changeSubject = PublishSubject.create();
    private final CompositeDisposable disposables = new CompositeDisposable();

    private void deleteNews(String tmKey) {
        AppDatabase.getInstance().getDatabase().newsDao().deleteByVtmKey(tmKey);
    }

    private List<NewsItem> queryNews(String tmKey) {
        return AppDatabase.getInstance().getDatabase().newsDao().getByVtmKey(tmKey);
    }

    /**
     * Old rows must be read before the delete, or the query would return nothing to merge. The
     * unread count is recounted after the merge so it matches the stored rows.
     */
    private void replaceNews(String tmKey, List<NewsItem> newNews) throws Exception {
        List<NewsItem> storedNews = queryNews(tmKey);
        deleteNews(tmKey);
        mergeNews(storedNews, newNews);
        updateUnreadCount(tmKey);
    }

    private void updateNewsSync(NewsItem item) throws Exception {
        AppDatabase.getInstance().getDatabase().newsDao().markAsRead(item.getItemId(), item.getTmKey());
        // changeSubject is signalled only after the row is marked read.
        changeSubject.onNext(new Object());
    }

    private void mergeNews(List<NewsItem> oldList, List<NewsItem> newList) {
        AppDatabase.getInstance().getDatabase().newsDao().mergeReadState(oldList, newList);
    }

    private void updateUnreadCount(String tmKey) {
        List<NewsItem> unreadList = AppDatabase.getInstance().getDatabase().newsDao().getByVtmKeyAndWasRead(tmKey, false);
        NewsPreferences.saveUnreadCount(unreadList.size(), tmKey);
    }

    /**
     * Only the unread counter changes: +1 for an unknown item, +1 for a stored item already read,
     * and none otherwise.
     */
    public synchronized void addNews(NewsItem item) {
        io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.fromAction(() -> {
            String tmKey = item.getTmKey();
            NewsItem existing = AppDatabase.getInstance().getDatabase().newsDao().getByItemIdAndVtmKey(item.getItemId(), tmKey);
            if (existing != null) {
                if (existing.isRead()) {
                    NewsPreferences.incrementUnread(tmKey);
                    existing.setRead(false);
                }
            } else {
                NewsPreferences.incrementUnread(tmKey);
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
        disposables.add(disposable);
    }

    public void dispose() {
        if (disposables != null) {
            disposables.clear();
        }
    }

    /**
     * Regular news come first and action news after, in a new list.
     */
    public List<NewsItem> loadNews(String tmKey) {
        List<NewsItem> nonActionList = AppDatabase.getInstance().getDatabase().newsDao().getByTmKeyAndAction(tmKey, false);
        List<NewsItem> actionList = AppDatabase.getInstance().getDatabase().newsDao().getByTmKeyAndAction(tmKey, true);
        List<NewsItem> result = new ArrayList<>(actionList.size() + nonActionList.size());
        result.addAll(nonActionList);
        result.addAll(actionList);
        return result;
    }

    public void saveNews(List<NewsItem> newsList, String tmKey) {
        io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.fromAction(() -> replaceNews(tmKey, newsList))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe();
        disposables.add(disposable);
    }

    public void updateNews(NewsItem item) {
        io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.fromAction(() -> updateNewsSync(item))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe();
        disposables.add(disposable);
    }
}
