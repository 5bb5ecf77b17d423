// Stand-in for com.google.firebase.auth.GoogleAuthProvider (firebase-auth is not served): the
// "id token" is the local account name (e-mail) and the second argument its display name.
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new GoogleAuthCredential(idToken, accessToken);
    }
}
