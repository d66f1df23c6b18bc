/*
 * Keeps the Logger given at construction and returns it from getProvider.
 */
package ru.zenrenix.taxophone.di.module;

import ru.zenrenix.taxophone.logging.Logger;

public final class LoggingProviderModule {

    /**
     * No null check here; null is stored as given.
     */
    public LoggingProviderModule(Logger provider) {
        this.provider = provider;
    }

    public final Logger getProvider() {
        return provider;
    }

    private final Logger provider;

}
