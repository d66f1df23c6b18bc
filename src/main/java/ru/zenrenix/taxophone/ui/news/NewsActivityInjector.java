/*
 * Puts a presenter and a view into a NewsActivity's fields; each call replaces the earlier value.
 */
package ru.zenrenix.taxophone.ui.news;

public final class NewsActivityInjector {
    public static void setPresenter(NewsActivity instance, NewsPresenter presenter) {
        instance.presenter = presenter;
    }

    public static void setView(NewsActivity instance, NewsViewContract view) {
        instance.view = view;
    }
}
