/*
 * Static setters that the injection component uses to place the presenter and the view into a
 * FeedbacksActivity's public fields, each a plain assignment.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

public final class FeedbacksActivityInjector {
    public static void setPresenter(FeedbacksActivity injectionTarget, FeedbacksPresenter dependency) {
        injectionTarget.presenter = dependency;
    }

    public static void setView(FeedbacksActivity injectionTarget, FeedbacksMvpView dependency) {
        injectionTarget.view = dependency;
    }
}
