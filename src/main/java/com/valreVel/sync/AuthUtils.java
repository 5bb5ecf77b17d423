package com.valreVel.sync;

import android.content.Context;

import java.security.SecureRandom;

import unnamed.SettingsStore;

/**
 * AirSync pairing state (classic build only): the passcode a desktop enters to pair, and the
 * pairings made with it.
 */
public final class AuthUtils {
    private static final String PASSCODE_KEY = "AirSyncPasscode";
    private static final String PAIRINGS_KEY = "AirSyncPairings";

    private AuthUtils() {
    }

    /** The 4-digit passcode, made once and kept until clearAuthState. */
    public static int getPasscode(Context context) {
        int passcode = SettingsStore.getInt(context, PASSCODE_KEY, -1);
        if (passcode < 0) {
            passcode = 1000 + new SecureRandom().nextInt(9000);
            SettingsStore.putInt(context, PASSCODE_KEY, passcode);
        }
        return passcode;
    }

    /** Forgets every pairing and the passcode; the next getPasscode makes a new one. */
    public static void clearAuthState(Context context) {
        SettingsStore.removeAll(context, new String[]{PASSCODE_KEY, PAIRINGS_KEY});
    }
}
