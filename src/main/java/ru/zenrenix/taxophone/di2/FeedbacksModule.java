/*
 * Builds Feedbacks parts from one Context. providePresenter returns a new FeedbacksPresenterImpl
 * typed as FeedbacksPresenter, and provideView returns a new FeedbacksView typed as
 * FeedbacksMvpView, both given the same Context. The constructor throws if the Context is null.
 */
package ru.zenrenix.taxophone.di2;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksMvpView;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksPresenter;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksPresenterImpl;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksView;

public final class FeedbacksModule {
  private final Context context;

  public FeedbacksModule(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    this.context = context;
  }

  public final FeedbacksPresenter providePresenter() {
    return new FeedbacksPresenterImpl(context);
  }

  public final FeedbacksMvpView provideView() {
    return new FeedbacksView(context);
  }
}
