/*
 * Writes a presenter and a view straight into an AuthActivity's fields, replacing earlier values.
 */
package ru.zenrenix.taxophone.ui.auth;

public final class AuthActivityMembersInjector {
  public static void injectPresenter(AuthActivity target, AuthPresenter presenter) {
    target.presenter = presenter;
  }
  public static void injectView(AuthActivity target, AuthMvpView view) {
    target.view = view;
  }
}
