/*
 * Signs the user in anonymously with Firebase when nobody is signed in, as a step subclasses can
 * call before work that needs an account. When sign-in succeeds with a user, an analytics event is
 * logged, chosen by whether AuthManager holds a stored token; any failure is sent to Logger.
 */
package ru.zenrenix.taxophone.view.activities;

import com.google.firebase.auth.FirebaseAuth;

import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.logging.Logger;

/**
 * Базовая activity для активити, в которых может потребоваться анонимная
 * авторизация.
 */

public abstract class AnonymousAuthActivity extends PaymentBaseActivity {
    protected void ensureAnonymousAuth() {
        AuthManager authManager = AuthManager.getInstance();

        FirebaseAuth auth = authManager.getFirebaseAuth();
        boolean isAuthenticated = auth.getCurrentUser() != null;

        if (!isAuthenticated) {
            // The listener is bound to this activity, so Firebase drops it if the activity stops
            // before sign-in completes.
            auth.signInAnonymously().addOnCompleteListener(this, task -> {
                if (task.isSuccessful()) {
                    if (auth.getCurrentUser() != null) {
                        if (authManager.hasStoredToken()) {
                            AnalyticsTracker.getInstance().logOrderStarted();
                        } else {
                            AnalyticsTracker.getInstance().logOrderFinished();
                        }
                    } else {
                        Logger.getInstance().logException(new Exception("Anonymous user authorization error"));
                    }
                } else {
                    Logger.getInstance().logException(task.getException());
                }
            });
        }
    }
}
