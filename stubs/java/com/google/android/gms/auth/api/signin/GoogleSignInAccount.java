/*
 * Stand-in for Google Sign-In's GoogleSignInAccount, which can't be had here: a sign-in service is
 * not rebuilt. Its ID token is an unsigned JWT whose payload holds sub, name and picture. Google's
 * photo server can't be had either, so the picture is one of Android's own.
 */
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleSignInAccount {

    private final String idToken;

    GoogleSignInAccount(String email) {
        try {
            JSONObject payload = new JSONObject()
                    .put("sub", UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString())
                    .put("name", email.split("@")[0])
                    .put("email", email)
                    .put("picture", "android.resource://android/drawable/sym_def_app_icon");
            idToken = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(payload.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public String getIdToken() {
        return idToken;
    }
}
