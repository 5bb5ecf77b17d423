// Stand-in for the Google sign-in screen (Google Sign-In and Firebase Auth are not served): it signs
// the one local account in through the FirebaseAuth stand-in and returns at once. The account is
// the setting "StandInGoogleAccount" (default user@example.com), its name "StandInGoogleName".
// Results, as the callers read them: 3 = signed in; 4 = signed in, and with the "Trial" extra and
// no subscription the extra "Upgrade" asks the caller to open the store; RESULT_CANCELED = failed.
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import unnamed.Logger;
import unnamed.PremiumUtils;
import unnamed.SettingsStore;

public class GoogleSignInActivity extends Activity {
    public static final int RESULT_SIGNED_IN = 3;
    public static final int RESULT_SIGNED_IN_UPGRADE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        String account = SettingsStore.getString(context, "StandInGoogleAccount", "user@example.com");
        String name = SettingsStore.getString(context, "StandInGoogleName", "Local user");
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account, name))
                .addOnCompleteListener(this, task -> {
                    if (!task.isSuccessful()) {
                        Logger.error("GoogleSignInActivity", "sign-in failed", task.getException());
                        setResult(RESULT_CANCELED);
                    } else if (getIntent().getBooleanExtra("Trial", false) && !PremiumUtils.hasAnySubscription(context)) {
                        Intent data = new Intent();
                        data.putExtra("Upgrade", true);
                        setResult(RESULT_SIGNED_IN_UPGRADE, data);
                    } else {
                        setResult(RESULT_SIGNED_IN);
                    }
                    finish();
                });
    }
}
