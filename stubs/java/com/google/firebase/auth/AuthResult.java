/*
 * Stand-in for Firebase Auth's AuthResult, which can't be had here: a sign-in service is not
 * rebuilt. The signed-in user is read from FirebaseAuth.getCurrentUser().
 */
package com.google.firebase.auth;

public interface AuthResult {
}
