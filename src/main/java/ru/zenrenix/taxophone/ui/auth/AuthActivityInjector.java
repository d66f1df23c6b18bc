package ru.zenrenix.taxophone.ui.auth;

/**
 * Injection setters for the presenter and view fields. They only assign.
 */
public final class AuthActivityInjector {
  public static void setPresenter(AuthActivity target, AuthPresenter presenter) {
    target.presenter = presenter;
  }
  public static void setView(AuthActivity target, AuthMvpView view) {
    target.view = view;
  }
}
