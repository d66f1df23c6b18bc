package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.ui.auth.AuthPresenter;

/**
 * Each call yields a new AuthPresenter2 through the given module.
 */
public final class AuthPresenterProvider implements a {
  public static AuthPresenter providePresenter(AuthModule instance) {
    AuthPresenter presenter = instance.providePresenter();
    b.c(presenter);
    return presenter;
  }
}
