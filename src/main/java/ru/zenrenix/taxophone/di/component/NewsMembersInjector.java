/*
 * Declares the one call that fills a NewsActivity's dependencies.
 */
package ru.zenrenix.taxophone.di.component;

import ru.zenrenix.taxophone.ui.news.NewsActivity;

public interface NewsMembersInjector {
  void inject(NewsActivity activity);
}
