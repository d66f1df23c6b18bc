/*
 * Declares the one call that fills a FeedbacksActivity's dependencies.
 */
package ru.zenrenix.taxophone.di.component;

import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;

public interface FeedbacksMembersInjector {
  void inject(FeedbacksActivity activity);
}
