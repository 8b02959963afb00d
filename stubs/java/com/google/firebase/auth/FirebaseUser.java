/*
 * Stand-in for Firebase Auth's FirebaseUser, which can't be had here: a sign-in service is not
 * rebuilt. The user is read from the payload of its unsigned JWT ID token (sub, name, picture).
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseUser {

    private final String idToken;
    private final JSONObject claims;

    FirebaseUser(String idToken) throws JSONException {
        this.idToken = idToken;
        byte[] payload = Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE);
        claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    public String getUid() {
        return claims.optString("sub");
    }

    public String getDisplayName() {
        return claims.optString("name");
    }

    /** Null for a user without a photo. */
    public Uri getPhotoUrl() {
        return claims.has("picture") ? Uri.parse(claims.optString("picture")) : null;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
