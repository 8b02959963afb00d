/*
 * Stand-in for Firebase Auth's AuthCredential, which can't be had here: a sign-in service is not
 * rebuilt. It carries the Google ID token.
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
