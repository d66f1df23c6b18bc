/*
 * Hands out About views from an AboutModule. get delegates to the static provideView, which asks
 * the module on each call and throws on a null result, so each call returns a new view.
 */
package ru.zenrenix.taxophone.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.ui.about.AboutViewContract;

public final class AboutViewProvider implements Provider {
  private final AboutModule module;

  public AboutViewProvider(AboutModule module) {
    this.module = module;
  }

  public static AboutViewContract provideView(AboutModule instance) {
    AboutViewContract view = instance.provideView();
    Preconditions.checkNotNullFromProvides(view);
    return view;
  }

  @Override public AboutViewContract get() {
    return provideView(module);
  }
}
