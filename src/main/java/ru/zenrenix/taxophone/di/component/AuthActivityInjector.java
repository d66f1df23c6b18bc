/*
 * Contract for setting an AuthActivity's fields; DaggerAuthComponent implements it.
 */
package ru.zenrenix.taxophone.di.component;

import ru.zenrenix.taxophone.ui.auth.AuthActivity;

public interface AuthActivityInjector {
    void inject(AuthActivity authActivity);

}
