/*
 * Provider that asks NewsModule for a new NewsPresenter on each get() call through the static
 * providePresenter. That static method also works without a factory instance, and a null from the
 * module fails with Dagger's NullPointerException.
 */
package ru.zenrenix.taxophone.di2;

import ru.zenrenix.taxophone.ui.news.NewsPresenter;

public final class NewsPresenterFactory implements javax.inject.Provider {

    public NewsPresenterFactory(NewsModule module) {
        this.module = module;
    }

    @Override()
    public NewsPresenter get() {
        return NewsPresenterFactory.providePresenter(module);
    }

    public static NewsPresenter providePresenter(NewsModule instance) {
        NewsPresenter presenter = instance.providePresenter();
        dagger.internal.Preconditions.checkNotNullFromProvides(presenter);
        return presenter;
    }

    private final NewsModule module;
}
