package ru.zenrenix.taxophone.mvp.base;

/**
 * Presenter of an MVP screen. The activity attaches the view, then drives the lifecycle hooks;
 * a presenter overrides only the hooks it needs.
 */
public interface BasePresenter<V> {
    void attachView(V view);

    default void detachView() {
    }

    default void onEnter() {
    }

    default void onViewCreated() {
    }

    default void onStart() {
    }

    default void onStop() {
    }

    default void dispose() {
    }

    default void onDestroy() {
    }
}
