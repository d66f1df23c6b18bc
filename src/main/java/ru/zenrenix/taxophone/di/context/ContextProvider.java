package ru.zenrenix.taxophone.di.context;

import android.content.Context;

import f.a.b;
import h.a.a;

/**
 * get() rereads the module on every call without caching. The module's field is final, so the same
 * Context comes back each time.
 */
public final class ContextProvider implements a {
  private final ContextModule module;

  public ContextProvider(ContextModule module) {

    this.module = module;
  }

  public static Context provideContext(ContextModule instance) {
    Context context = instance.getContext();
    b.c(context);
    return context;
  }

  public static ContextProvider create(ContextModule module) {
    return new ContextProvider(module);
  }

  @Override public Context get() {
    return provideContext(module);
  }
}
