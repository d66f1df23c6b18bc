/*
 * Supplies the Logger held by a LoggingProviderModule; get() goes through the static
 * provideProvider, which reads the module and checks the value.
 */
package ru.zenrenix.taxophone.di.module;

import ru.zenrenix.taxophone.logging.Logger;

public final class LoggingProviderFactory implements javax.inject.Provider {

    public LoggingProviderFactory(LoggingProviderModule holder) {
        this.holder = holder;
    }

    @Override
    public Logger get() {
        return provideProvider(holder);
    }

    public static LoggingProviderFactory create(LoggingProviderModule holder) {
        return new LoggingProviderFactory(holder);
    }

    public static Logger provideProvider(LoggingProviderModule holder) {
        Logger provider = holder.getProvider();
        // LoggingProviderModule does not check its argument, so this is the first place a null
        // logger fails, with a NullPointerException.
        dagger.internal.Preconditions.checkNotNullFromProvides(provider);
        return provider;
    }

    private final LoggingProviderModule holder;
}
