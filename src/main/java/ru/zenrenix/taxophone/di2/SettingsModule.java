/*
 * Builds Settings parts from one Context. providePresenter returns a new SettingsPresenter2 typed
 * as SettingsPresenter, and provideView returns a new SettingsView typed as SettingsScreen, both
 * sharing the Context. The constructor throws on a null Context.
 */
package ru.zenrenix.taxophone.di2;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import ru.zenrenix.taxophone.ui.settings.SettingsPresenter;
import ru.zenrenix.taxophone.ui.settings.SettingsPresenter2;
import ru.zenrenix.taxophone.ui.settings.SettingsScreen;
import ru.zenrenix.taxophone.ui.settings.SettingsView;

public final class SettingsModule {
  private final Context context;

  public SettingsModule(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    this.context = context;
  }

  public final SettingsPresenter providePresenter() {
    return new SettingsPresenter2(context);
  }

  public final SettingsScreen provideView() {
    return new SettingsView(context);
  }
}
