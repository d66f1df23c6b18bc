/*
 * Supplies a new AuthViewModel each time it is invoked, as a no-argument factory.
 */
package ru.zenrenix.taxophone.ui.auth

import ru.zenrenix.taxophone.dialogs.AuthViewModel

object AuthModelFactory : () -> AuthViewModel {
    override fun invoke(): AuthViewModel = AuthViewModel()
}
