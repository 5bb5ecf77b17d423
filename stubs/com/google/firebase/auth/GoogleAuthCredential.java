// Stand-in for com.google.firebase.auth.GoogleAuthCredential (firebase-auth is not served): here it
// carries the local account name and display name instead of Google tokens.
package com.google.firebase.auth;

public class GoogleAuthCredential extends AuthCredential {
    final String account;
    final String displayName;

    GoogleAuthCredential(String account, String displayName) {
        this.account = account;
        this.displayName = displayName;
    }

    @Override
    public String getProvider() {
        return GoogleAuthProvider.PROVIDER_ID;
    }
}
