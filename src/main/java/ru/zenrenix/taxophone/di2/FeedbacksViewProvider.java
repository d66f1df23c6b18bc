/*
 * Hands out Feedbacks views from a FeedbacksModule. The static provideView, also used by
 * FeedbacksMembersInjectorImpl, asks the module on each call and throws if it returns null.
 */
package ru.zenrenix.taxophone.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksMvpView;

public final class FeedbacksViewProvider implements Provider {
  private final FeedbacksModule module;

  public FeedbacksViewProvider(FeedbacksModule module) {
    this.module = module;
  }

  public static FeedbacksMvpView provideView(FeedbacksModule instance) {
    FeedbacksMvpView view = instance.provideView();
    Preconditions.checkNotNullFromProvides(view);
    return view;
  }

  @Override public FeedbacksMvpView get() {
    return provideView(module);
  }
}
