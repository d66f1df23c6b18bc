/*
 * Hands out Feedbacks presenters from a FeedbacksModule. get delegates to the static
 * providePresenter, which FeedbacksMembersInjectorImpl also calls directly; it asks the module on
 * each call and throws on null.
 */
package ru.zenrenix.taxophone.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksPresenter;

public final class FeedbacksPresenterProvider implements Provider {
  private final FeedbacksModule module;

  public FeedbacksPresenterProvider(FeedbacksModule module) {
    this.module = module;
  }

  public static FeedbacksPresenter providePresenter(FeedbacksModule instance) {
    FeedbacksPresenter presenter = instance.providePresenter();
    Preconditions.checkNotNullFromProvides(presenter);
    return presenter;
  }

  @Override public FeedbacksPresenter get() {
    return providePresenter(module);
  }
}
