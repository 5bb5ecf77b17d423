// Stand-in for the Google sign-out screen (Google Sign-In and Firebase Auth are not served): signs
// the local account out of the FirebaseAuth stand-in and returns RESULT_OK (2 would mean the user
// kept the account).
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

public class GoogleSignOutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAuth.getInstance().signOut();
        setResult(RESULT_OK);
        finish();
    }
}
