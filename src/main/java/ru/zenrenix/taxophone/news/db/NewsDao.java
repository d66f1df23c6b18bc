package ru.zenrenix.taxophone.news.db;

import androidx.collection.LongSparseArray;
import ru.zenrenix.taxophone.core.news.model.NewsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Copying read state from the cached items is done here, but storage itself goes through insert(),
 * which the implementing class supplies.
 */
public abstract class NewsDao {
    public abstract void insert(NewsItem... newsItem);

    public abstract List<NewsItem> getByVtmKey(String vtmKey);

    public abstract List<NewsItem> getByVtmKeyAndWasRead(String vtmKey, boolean wasRead);

    public abstract NewsItem getByItemIdAndVtmKey(Long itemId, String vtmKey);

    public abstract List<NewsItem> getByVtmKeyAndWasReadOrdered(String vtmKey, boolean wasRead);

    public abstract void deleteByVtmKey(String vtmKey);

    public abstract void markAsRead(Long itemId, String vtmKey);

    // Copies the read state of the cached items onto the new items with the same item id, then stores the new items.
    public void mergeReadState(List<NewsItem> cachedItems, List<NewsItem> newItems) {
        LongSparseArray readStateMap = new LongSparseArray<>();
        for (NewsItem item : cachedItems) {
            readStateMap.put(item.getItemId(), item.getReadState());
        }
        for (NewsItem item : newItems) {
            // A null lookup result leaves the item's own read state as it came in. Every new item
            // is still inserted, matched or not.
            Boolean cachedIsRead = (Boolean) readStateMap.get(item.getItemId(), null);
            if (cachedIsRead != null) {
                item.setReadState(cachedIsRead);
            }
            // Items are inserted one at a time. NewsDaoImpl wraps this whole loop in a single
            // database.beginTransaction()/endTransaction() bracket.
            insert(item);
        }
    }

    // The rows of one section whose action flag equals the given one.
    public List<NewsItem> getByTmKeyAndAction(String vtmKey, boolean isAction) {
        List<NewsItem> result = new ArrayList<>();
        for (NewsItem item : getByVtmKey(vtmKey)) {
            if (item.isAction() == isAction) {
                result.add(item);
            }
        }
        return result;
    }
}
