// Stand-in for Firebase Authentication's credential: the Google ID token it was made from.
package com.google.firebase.auth;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthCredential {
    private final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }

    /** The e-mail of the Google account that the token names, or null for a malformed token. */
    String email() {
        try {
            // Parses the token as plain JSON, whereas a real Google ID token is a signed JWT.
            return new JSONObject(idToken).getString("email");
        } catch (JSONException e) {
            return null;
        }
    }
}
