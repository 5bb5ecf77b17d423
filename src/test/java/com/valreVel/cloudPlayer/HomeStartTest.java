/*
 * Checks where HomeActivity sends the launcher intent. While the first-launch flag is set, Home
 * forwards to onboarding. Once onboarding is skipped, it forwards to the default-screen setting:
 * AlbumsActivity before any setting, SongsActivity for "songs".
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher sends a first start to onboarding, later starts to the default screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {

    /**
     * Starts Home from the package's launcher intent and returns the screen Home forwarded to.
     * Home must finish itself after forwarding.
     */
    private static Intent launch(Application app) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstStartOnboardingThenDefaultScreen() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(FirstLaunchActivity.class.getName(), launch(app).getComponent().getClassName());
        // Still first start until onboarding is left.
        assertEquals(FirstLaunchActivity.class.getName(), launch(app).getComponent().getClassName());

        FirstLaunchActivity onboarding = Robolectric.buildActivity(FirstLaunchActivity.class).setup().get();
        // Skip on the sign-in page leaves onboarding, which clears the first-launch state and
        // starts Home.
        onboarding.findViewById(com.valreVel.cloudPlayerPro.R.id.google_skip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        assertEquals(AlbumsActivity.class.getName(), launch(app).getComponent().getClassName());
        // From here on, later launches follow the chosen screen.
        SettingsUtils.setDefaultScreen(app, "songs");
        assertEquals(SongsActivity.class.getName(), launch(app).getComponent().getClassName());
    }
}
