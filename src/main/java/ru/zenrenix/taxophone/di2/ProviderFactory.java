package ru.zenrenix.taxophone.di2;

import ru.zenrenix.taxophone.logging.Logger;

/**
 * Keeps no Logger of its own. Every get() reads it from the holder again.
 */
public final class ProviderFactory implements h.a.a {

    public ProviderFactory(ProviderHolder holder) {
        this.holder = holder;
    }

    @Override
    public Logger get() {
        return provideProvider(holder);
    }

    public static ProviderFactory create(ProviderHolder holder) {
        return new ProviderFactory(holder);
    }

    /**
     * The static form lets callers obtain the Logger without creating a factory instance.
     */
    public static Logger provideProvider(ProviderHolder holder) {
        Logger provider = holder.getProvider();
        f.a.b.c(provider);
        return provider;
    }

    private final ProviderHolder holder;
}
