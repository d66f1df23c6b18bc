package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.ui.about.AboutPresenter;

/**
 * Goes through AboutModule, so each call yields a new AboutPresenterImpl.
 */
public final class AboutPresenterProvider implements a {
  public static AboutPresenter providePresenter(AboutModule instance) {
    AboutPresenter presenter = instance.providePresenter();
    b.c(presenter);
    return presenter;
  }
}
