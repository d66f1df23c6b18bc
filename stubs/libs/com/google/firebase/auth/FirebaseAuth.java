// Stand-in for Firebase Auth's FirebaseAuth (no registry serves firebase-auth): a sign-in service with no
// service behind it. Nobody is signed in, and each call completes as failed; no success is faked.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }

    public Task<AuthResult> signInAnonymously() {
        return Tasks.forException(unavailable());
    }

    public Task<Void> sendSignInLinkToEmail(String email, ActionCodeSettings actionCodeSettings) {
        return Tasks.forException(unavailable());
    }

    private static Exception unavailable() {
        return new Exception("Firebase Auth stand-in: no sign-in service");
    }
}
