package ru.zenrenix.taxophone.news.data;

import g.c.f0.b;
import g.c.w.a;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.core.database.AppDatabase;
import ru.zenrenix.taxophone.core.news.model.NewsItem;

/**
 * News rows keyed by tmKey. Started writes are kept in disposables, so dispose can cancel them.
 */
public class NewsLocalStore {
    private final b<Object> changeSubject = b.i0();
    private final a disposables = new a();

    private void deleteNews(String tmKey) {
        AppDatabase.getInstance().getDatabase().newsDao().deleteByTmKey(tmKey);
    }

    private List<NewsItem> queryNews(String tmKey) {
        return AppDatabase.getInstance().getDatabase().newsDao().getByTmKey(tmKey);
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
        AppDatabase.getInstance().getDatabase().newsDao().markAsRead(item.getId(), item.getTmKey());
        // changeSubject is signalled only after the row is marked read.
        changeSubject.c(new Object());
    }

    private void mergeNews(List<NewsItem> oldList, List<NewsItem> newList) {
        AppDatabase.getInstance().getDatabase().newsDao().merge(oldList, newList);
    }

    private void updateUnreadCount(String tmKey) {
        List<NewsItem> unreadList = AppDatabase.getInstance().getDatabase().newsDao().getByTmKeyAndRead(tmKey, false);
        NewsPreferences.saveUnreadCount(unreadList.size(), tmKey);
    }

    /**
     * Only the unread counter changes: +1 for an unknown item, +1 for a stored item already read,
     * and none otherwise.
     */
    public synchronized void addNews(NewsItem item) {
        g.c.w.b disposable = g.c.b.o(() -> {
            String tmKey = item.getTmKey();
            NewsItem existing = AppDatabase.getInstance().getDatabase().newsDao().findByIdAndTmKey(item.getId(), tmKey);
            if (existing != null) {
                if (existing.isRead()) {
                    NewsPreferences.incrementUnread(tmKey);
                    existing.setRead(false);
                }
            } else {
                NewsPreferences.incrementUnread(tmKey);
            }
        }).B(g.c.e0.a.b()).s(g.c.e0.a.b()).x();
        disposables.b(disposable);
    }

    public void dispose() {
        if (disposables != null) {
            disposables.d();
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
        g.c.w.b disposable = g.c.b.o(() -> replaceNews(tmKey, newsList))
                .B(g.c.e0.a.b())
                .s(g.c.e0.a.b())
                .x();
        disposables.b(disposable);
    }

    public void updateNews(NewsItem item) {
        g.c.w.b disposable = g.c.b.o(() -> updateNewsSync(item))
                .B(g.c.e0.a.b())
                .s(g.c.e0.a.b())
                .x();
        disposables.b(disposable);
    }
}
