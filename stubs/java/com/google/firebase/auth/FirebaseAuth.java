/*
 * Stand-in for Firebase Auth, which can't be had here: a sign-in service is not rebuilt. Signing
 * in with a Google credential makes its user the current one, for this run of the app.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            currentUser = new FirebaseUser(credential.idToken);
            return Tasks.forResult((AuthResult) new AuthResult() { });
        } catch (JSONException | RuntimeException e) {
            return Tasks.forException(new IllegalArgumentException("invalid ID token", e));
        }
    }
}
