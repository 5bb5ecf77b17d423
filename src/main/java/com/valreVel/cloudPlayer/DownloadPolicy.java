package com.valreVel.cloudPlayer;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Whether background transfers may run now: downloads (keep offline) follow the data-use setting
 * for the current network, and cloud sync runs only for a signed-in user.
 */
public final class DownloadPolicy {
    private DownloadPolicy() {
    }

    public static boolean isDownloadAllowed(Context context) {
        return SettingsUtils.isDataUseAllowed(context);
    }

    public static boolean isSyncEnabled(Context context) {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }
}
