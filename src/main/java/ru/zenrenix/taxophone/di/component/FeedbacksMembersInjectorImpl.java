/*
 * Wires a FeedbacksActivity to a presenter and a view built from one FeedbacksModule. A caller
 * gets a Builder, passes the module, then calls build. The resulting injector keeps that module,
 * and on each inject it asks the module for a new presenter and view and hands them to the
 * FeedbacksActivityInjector setters.
 */
package ru.zenrenix.taxophone.di.component;

import dagger.internal.Preconditions;
import ru.zenrenix.taxophone.di2.FeedbacksModule;
import ru.zenrenix.taxophone.di2.FeedbacksPresenterProvider;
import ru.zenrenix.taxophone.di2.FeedbacksViewProvider;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivityInjector;

public final class FeedbacksMembersInjectorImpl implements FeedbacksMembersInjector {
  private final FeedbacksModule feedbacksModule;

  private FeedbacksMembersInjectorImpl(FeedbacksModule feedbacksModule) {

    this.feedbacksModule = feedbacksModule;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void inject(FeedbacksActivity activity) {
    injectFeedbacksActivity(activity);
  }

  /**
   * The presenter is set before the view, and both pass through the provider statics, which throw
   * if the module returns null.
   */
  private FeedbacksActivity injectFeedbacksActivity(FeedbacksActivity instance) {
    FeedbacksActivityInjector.setPresenter(instance, FeedbacksPresenterProvider.providePresenter(feedbacksModule));
    FeedbacksActivityInjector.setView(instance, FeedbacksViewProvider.provideView(feedbacksModule));
    return instance;
  }

  public static final class Builder {
    private FeedbacksModule module;

    private Builder() {
    }

    public Builder module(FeedbacksModule module) {
      Preconditions.checkNotNull(module);
      this.module = module;
      return this;
    }

    public FeedbacksMembersInjector build() {
      // Throws if module was never called, so a built injector always holds a module.
      Preconditions.checkBuilderRequirement(module, FeedbacksModule.class);
      return new FeedbacksMembersInjectorImpl(module);
    }
  }
}
