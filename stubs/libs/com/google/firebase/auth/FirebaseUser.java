// Stand-in for Firebase Auth's FirebaseUser (no registry serves firebase-auth): the type of
// FirebaseAuth.getCurrentUser(), which the stand-in never signs in.
package com.google.firebase.auth;

public abstract class FirebaseUser {
}
