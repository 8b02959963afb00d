/*
 * Stand-in for Google Sign-In's GoogleSignInClient, which can't be had here: a sign-in service is
 * not rebuilt. Its sign-in intent is Android's own account chooser.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},
                null, null, null, null);
    }
}
