/*
 * Provider that asks NewsModule for a new NewsViewContract on each get() call through the static
 * provideView. That static method is also usable directly, and a null view fails Dagger's non-null
 * check.
 */
package ru.zenrenix.taxophone.di2;

import ru.zenrenix.taxophone.ui.news.NewsViewContract;

public final class NewsViewFactory implements javax.inject.Provider {

    public NewsViewFactory(NewsModule module) {
        this.module = module;
    }

    @Override()
    public NewsViewContract get() {
        return NewsViewFactory.provideView(module);
    }

    public static NewsViewContract provideView(NewsModule instance) {
        NewsViewContract view = instance.provideView();
        dagger.internal.Preconditions.checkNotNullFromProvides(view);
        return view;
    }

    private final NewsModule module;
}
