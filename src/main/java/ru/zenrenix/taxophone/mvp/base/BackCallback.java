package ru.zenrenix.taxophone.mvp.base;

/**
 * Back action handed to a screen's top bar; the activities answer it like a back press.
 */
public interface BackCallback {
    void call();
}
