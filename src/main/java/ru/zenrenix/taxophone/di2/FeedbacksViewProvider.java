package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksMvpView;

/**
 * Each call yields a new FeedbacksView through the given module.
 */
public final class FeedbacksViewProvider implements a {
  public static FeedbacksMvpView provideView(FeedbacksModule instance) {
    FeedbacksMvpView view = instance.provideView();
    b.c(view);
    return view;
  }
}
