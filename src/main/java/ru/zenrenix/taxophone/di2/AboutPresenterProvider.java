/*
 * Hands out About presenters from an AboutModule. get delegates to the static providePresenter,
 * which asks the module on every call and throws if it returns null, so each call yields a new
 * non-null presenter.
 */
package ru.zenrenix.taxophone.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.ui.about.AboutPresenter;

public final class AboutPresenterProvider implements Provider {
  private final AboutModule module;

  public AboutPresenterProvider(AboutModule module) {
    this.module = module;
  }

  public static AboutPresenter providePresenter(AboutModule instance) {
    AboutPresenter presenter = instance.providePresenter();
    Preconditions.checkNotNullFromProvides(presenter);
    return presenter;
  }

  @Override public AboutPresenter get() {
    return providePresenter(module);
  }
}
