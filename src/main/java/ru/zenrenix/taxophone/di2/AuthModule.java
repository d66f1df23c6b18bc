/*
 * Builds Auth parts from one Context. providePresenter returns a new AuthPresenter2 typed as
 * AuthPresenter, and provideView returns a new AuthView typed as AuthMvpView, both sharing the
 * Context. The constructor throws if the Context is null.
 */
package ru.zenrenix.taxophone.di2;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import ru.zenrenix.taxophone.ui.auth.AuthMvpView;
import ru.zenrenix.taxophone.ui.auth.AuthPresenter;
import ru.zenrenix.taxophone.ui.auth.AuthPresenter2;
import ru.zenrenix.taxophone.ui.auth.AuthView;

public final class AuthModule {
  private final Context context;

  public AuthModule(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    this.context = context;
  }

  public final AuthPresenter providePresenter() {
    return new AuthPresenter2(context);
  }

  public final AuthMvpView provideView() {
    return new AuthView(context);
  }
}
