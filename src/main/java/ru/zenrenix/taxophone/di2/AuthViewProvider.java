package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.ui.auth.AuthMvpView;

/**
 * Each call yields a new AuthView through the given module.
 */
public final class AuthViewProvider implements a {
  public static AuthMvpView provideView(AuthModule instance) {
    AuthMvpView view = instance.provideView();
    b.c(view);
    return view;
  }
}
