package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksPresenter;

/**
 * Each call yields a new FeedbacksPresenterImpl through the given module.
 */
public final class FeedbacksPresenterProvider implements a {
  public static FeedbacksPresenter providePresenter(FeedbacksModule instance) {
    FeedbacksPresenter presenter = instance.providePresenter();
    b.c(presenter);
    return presenter;
  }
}
