package ru.zenrenix.taxophone.di2;

import ru.zenrenix.taxophone.logging.Logger;

/**
 * Holds one Logger fixed at construction. getProvider returns that same reference on every call.
 */
public final class ProviderHolder {

    public ProviderHolder(Logger provider) {
        this.provider = provider;
    }

    public final Logger getProvider() {
        return provider;
    }

    private final Logger provider;

}
