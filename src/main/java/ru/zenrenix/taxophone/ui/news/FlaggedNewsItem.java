/*
 * Extends a news item with an expanded flag that the list toggles, and with title and image
 * getters over the parent's header and picture URL.
 */
package ru.zenrenix.taxophone.ui.news;

import java.util.Date;

import ru.zenrenix.taxophone.core.news.model.NewsItem;

/**
 * A news item as the list shows it. Flagged means expanded: its body is visible.
 */
public class FlaggedNewsItem extends NewsItem {
    private boolean flagged;

    public FlaggedNewsItem(Long itemId, Date date, String title, String imageUrl, String vtmKey, boolean action,
                           String body, boolean flagged, boolean read) {
        // The parent takes the same values in its own order, with the last argument null; the read
        // state is set after construction.
        super(itemId, title, body, date, vtmKey, action, imageUrl, null);
        this.flagged = flagged;
        setRead(read);
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public String getTitle() {
        return getHeader();
    }

    public String getImageUrl() {
        return getPictureUrl();
    }
}
