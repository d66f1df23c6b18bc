/*
 * Supplies the news screen's view and presenter, both built from the Context given to the
 * constructor. Each provide call creates a new NewsView or NewsPresenter2, returned as the type
 * the factories expose.
 */
package ru.zenrenix.taxophone.di2;

import android.content.Context;

import ru.zenrenix.taxophone.ui.news.NewsPresenter;
import ru.zenrenix.taxophone.ui.news.NewsPresenter2;
import ru.zenrenix.taxophone.ui.news.NewsView;
import ru.zenrenix.taxophone.ui.news.NewsViewContract;

public final class NewsModule {

    public NewsModule(Context context) {
        this.context = context;
    }

    public final NewsViewContract provideView() {
        return new NewsView(context);
    }

    public final NewsPresenter providePresenter() {
        return new NewsPresenter2(context);
    }

    private final Context context;

}
