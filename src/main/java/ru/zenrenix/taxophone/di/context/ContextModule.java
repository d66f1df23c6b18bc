/*
 * Holds one Context for injection; the constructor throws on a null Context through the Kotlin
 * parameter check.
 */
package ru.zenrenix.taxophone.di.context;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class ContextModule {
  private final Context context;

  public ContextModule(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    this.context = context;
  }

  public final Context getContext() {
    return this.context;
  }
}
