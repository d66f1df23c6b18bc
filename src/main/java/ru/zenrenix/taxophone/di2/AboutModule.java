/*
 * Builds About parts around one Context. Each providePresenter call makes a new
 * AboutPresenterImpl, and each provideView call makes a new AboutView, both sharing that Context.
 * The constructor throws if the Context is null.
 */
package ru.zenrenix.taxophone.di2;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import ru.zenrenix.taxophone.ui.about.AboutPresenter;
import ru.zenrenix.taxophone.ui.about.AboutPresenterImpl;
import ru.zenrenix.taxophone.ui.about.AboutView;
import ru.zenrenix.taxophone.ui.about.AboutViewContract;

public final class AboutModule {
  private final Context context;

  public AboutModule(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    this.context = context;
  }

  public final AboutPresenter providePresenter() {
    return new AboutPresenterImpl(context);
  }

  public final AboutViewContract provideView() {
    return new AboutView(context);
  }
}
