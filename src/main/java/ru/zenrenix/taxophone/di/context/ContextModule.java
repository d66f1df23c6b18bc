package ru.zenrenix.taxophone.di.context;

import android.content.Context;

import kotlin.w.c.i_2;

/**
 * Holds one Context for its whole lifetime, and getContext always returns that same reference.
 */
public final class ContextModule {
  private final Context context;

  public ContextModule(Context context) {
    i_2.f(context, "context");
    this.context = context;
  }

  public final Context getContext() {
    return this.context;
  }
}
