package com.valreVel.cloudPlayer;

import android.os.Bundle;

/**
 * The player shown over the lock screen while music plays (the lock screen player setting): the
 * common player screen, allowed to show while the device is locked and to turn the screen on.
 */
public class LockPlayerActivity extends BasePlayerActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowWhenLocked(true);
        setTurnScreenOn(true);
    }
}
