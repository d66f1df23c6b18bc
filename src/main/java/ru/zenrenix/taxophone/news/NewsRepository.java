package ru.zenrenix.taxophone.news;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.news.data.NewsLocalStore;
import ru.zenrenix.taxophone.news.data.NewsParser;
import ru.zenrenix.taxophone.news.data.NewsPreferences;
import ru.zenrenix.taxophone.news.data.NewsRemoteSource;
import ru.zenrenix.taxophone.core.news.model.NewsItem;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.TmKeyInfo;

/**
 * News state for the active section. The action, regular and any-news flags are recomputed by each
 * load or refresh and describe the last list handled.
 */
public class NewsRepository {
    private static volatile NewsRepository sInstance;
    private final NewsRemoteSource remoteSource = new NewsRemoteSource();
    private final NewsLocalStore localStore = new NewsLocalStore();
    private final NewsParser parser = new NewsParser();
    private Long lastId;
    private String lastKey;
    private boolean hasActionNews;
    private boolean forced;
    private boolean hasNews;
    private boolean hasRegularNews;

    private NewsRepository() {}

    @Deprecated
    public static NewsRepository getInstance() {
        // The lock is taken only while no instance exists yet.
        if (sInstance == null) {
            synchronized (NewsRepository.class) {
                if (sInstance == null) {
                    sInstance = new NewsRepository();
                }
            }
        }
        return sInstance;
    }

    public void updateItem(NewsItem news) {
        localStore.updateNews(news);
    }

    public synchronized void addItem(NewsItem item) {
        localStore.addNews(item);
    }

    public void clearVersion() {
        // Clears the version only for the active section. With no active section, nothing is
        // removed.
        TmKeyInfo section = GroupManager.getInstance().findActiveSection();
        if (section != null) {
            NewsPreferences.removeNewsVersion(section.getTmKey());
        }
    }

    public void dispose() {
        localStore.dispose();
    }

    public NewsItem parseNews(Map<String, String> data) {
        return parser.parseNewsItem(data);
    }

    public void markNewsRead(String key) {
        NewsPreferences.decrementUnread(key);
    }

    public Single<List<NewsItem>> loadNews(String key) {
        // Reads the cache, then recomputes the flags from what was read.
        return Single.fromCallable(() -> loadLocal(key)).map(new NewsLoadedMapper(this));
    }

    private List<NewsItem> loadLocal(String key) throws Exception {
        return localStore.loadNews(key);
    }

    public Long getLastId() {
        return lastId;
    }

    public String getLastKey() {
        return lastKey;
    }

    public long getUnreadCount(String merchant_key) {
        return NewsPreferences.getUnreadCount(merchant_key);
    }

    public boolean hasActionNews() {
        return hasActionNews;
    }

    public boolean isForced() {
        return forced;
    }

    public boolean hasNews() {
        return hasNews;
    }

    public boolean hasRegularNews() {
        return hasRegularNews;
    }

    public boolean hasActions() {
        return hasActionNews;
    }

    /**
     * True when the last list handled had any item, news or action.
     */
    public boolean isAvailable() {
        return hasNews;
    }

    /**
     * Records whether an action was just announced by a push; the next load or refresh recomputes it.
     */
    public void setActionNews(boolean value) {
        hasActionNews = value;
    }

    /**
     * Returns the same list it was given, so it can serve as a mapping step.
     */
    public List<NewsItem> onNewsLoaded(List<NewsItem> items) {
        try {
            updateFlags(items);
            return items;
        } catch (Throwable thrown) {
            // updateFlags declares a checked exception; pass it on unchecked
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Flags are reset first, so a list without action items clears a flag left from an earlier
     * load. An empty list leaves all three false.
     */
    private List<NewsItem> updateFlags(List<NewsItem> items) throws Exception {
        hasActionNews = false;
        hasRegularNews = false;
        hasNews = !items.isEmpty();
        if (!items.isEmpty()) {
            for (NewsItem item : items) {
                if (item.isAction()) {
                    hasActionNews = true;
                } else {
                    hasRegularNews = true;
                }
            }
        }
        return items;
    }

    public Single<List<NewsItem>> refreshNews() {
        Logger.getInstance().debugWithTag(NewsRepository.class, "LOADING", "I started");
        String key = GroupManager.getInstance().getActiveSectionName();
        // The section name is taken when refreshNews is called, not when the fetch runs.
        return Single.fromCallable(() -> fetchRemote(key)).map(item -> handleRemoteResponse(key, item));
    }

    private JsonObject fetchRemote(String key) throws Exception {
        return remoteSource.fetchNews(key);
    }

    /**
     * Version -100 is the placeholder NewsRemoteSource returns when the server version equals the
     * stored one. Like a response without data.version, or a fresh one whose list does not parse,
     * it falls through to the cached list.
     */
    private List<NewsItem> handleRemoteResponse(String key, JsonObject response) throws Exception {
        hasActionNews = false;
        hasRegularNews = false;
        JsonElement data = response.get("data");
        if (data != null && data.isJsonObject() && !data.isJsonNull()) {
            JsonObject dataObject = data.getAsJsonObject();
            if (dataObject != null && dataObject.isJsonObject() && !dataObject.isJsonNull()) {
                JsonElement version = dataObject.get("version");
                if (version != null && version.isJsonPrimitive() && !version.isJsonNull() && version.getAsInt() != -100) {
                    // The fresh list is handed to the store for saving and returned at once. The
                    // flags come from this list, not from the store.
                    List<NewsItem> listNew = parser.parseNewsList(response, key);
                    if (listNew != null) {
                        localStore.saveNews(listNew, key);
                        for (NewsItem item : listNew) {
                            if (item.isAction()) {
                                hasActionNews = true;
                            } else {
                                hasRegularNews = true;
                            }
                        }
                        hasNews = !listNew.isEmpty();
                        return listNew;
                    }
                }
            }
        }
        // Fallback: flags come from cached news, and hasNews is true only when the cache is
        // non-empty.
        List<NewsItem> listOld = localStore.loadNews(key);
        for (NewsItem item : listOld) {
            if (item.isAction()) {
                hasActionNews = true;
            } else {
                hasRegularNews = true;
            }
        }
        hasNews = !listOld.isEmpty();
        return listOld;
    }

    public void setUnreadCount(long count) {
        String key = GroupManager.getInstance().getActiveSectionName();
        if (key != null && !key.isEmpty()) {
            // Negative counts are stored as 0. Without a section name, nothing is stored.
            NewsPreferences.setUnreadCount(Math.max(count, 0), key);
        }
    }

    public void setForced(boolean value) {
        forced = value;
    }

    public void setLastIds(Long serverId, String groupId) {
        lastId = serverId;
        lastKey = groupId;
    }

    /**
     * Rethrows any throwable unwrapped. The unchecked cast lets checked exceptions leave methods
     * that do not declare them, and the return type allows "throw sneakyThrow(...)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
