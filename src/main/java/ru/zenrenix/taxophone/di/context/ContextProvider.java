/*
 * Supplies the Context held by a ContextModule. Callers can use the static provideContext
 * directly, or get, which calls it each time. provideContext throws if the module returns null, so
 * a result is never null.
 */
package ru.zenrenix.taxophone.di.context;

import android.content.Context;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContextProvider implements Provider {
  private final ContextModule module;

  public ContextProvider(ContextModule module) {

    this.module = module;
  }

  public static Context provideContext(ContextModule instance) {
    Context context = instance.getContext();
    Preconditions.checkNotNullFromProvides(context);
    return context;
  }

  public static ContextProvider create(ContextModule module) {
    return new ContextProvider(module);
  }

  @Override public Context get() {
    return provideContext(module);
  }
}
