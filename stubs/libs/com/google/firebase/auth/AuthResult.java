// Stand-in for Firebase Auth's AuthResult (no registry serves firebase-auth): the result type of a sign-in
// task, which the stand-in never completes successfully.
package com.google.firebase.auth;

public interface AuthResult {
}
