/*
 * Static setters that hand a locale provider and a logger to a NewsAdapter through its own
 * setters.
 */
package ru.zenrenix.taxophone.ui.news;

import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.logging.Logger;

/**
 * Fills the injected properties of a NewsAdapter.
 */
public final class NewsComponentInjector {
    /**
     * Passes the given LocaleProvider to setLocaleProvider.
     */
    public static void setNewsProvider(NewsAdapter instance, LocaleProvider localeProvider) {
        instance.setLocaleProvider(localeProvider);
    }

    public static void setLoggingProvider(NewsAdapter instance, Logger loggingProvider) {
        instance.setLoggingProvider(loggingProvider);
    }
}
