/*
 * Stand-in for Firebase Auth's GoogleAuthProvider, which can't be had here: a sign-in service is
 * not rebuilt.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
