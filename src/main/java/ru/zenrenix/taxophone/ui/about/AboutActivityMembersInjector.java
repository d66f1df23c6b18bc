package ru.zenrenix.taxophone.ui.about;

/**
 * Assigns the presenter and the view to the fields of AboutActivity.
 */
public final class AboutActivityMembersInjector {

    /**
     * Assigns without checks. A null presenter makes AboutActivity.onCreate fail at its first
     * presenter call.
     */
    public static void injectPresenter(AboutActivity instance, AboutPresenter presenter) {
        instance.presenter = presenter;
    }

    public static void injectView(AboutActivity instance, AboutViewContract view) {
        instance.view = view;
    }
}
