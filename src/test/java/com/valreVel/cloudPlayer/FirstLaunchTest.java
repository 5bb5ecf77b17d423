/*
 * Walks the onboarding screen through Google sign-in. The sign-in screen is actually run, and its
 * result is delivered back to onboarding. Afterwards an unpaid user is sent to the store with
 * subscriptions shown, while a paid user moves on to the cloud page.
 * FirstLaunchActivity.Companion.isFirstLaunch stays true until onboarding hands off to the store
 * or to Home.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.widget.DTHorizontalScrollView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Onboarding's sign-in page, the cloud page, skip, and the trial offer leading to the store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FirstLaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        // The signed-in Firebase user is process-wide, so each test signs out to keep the next one
        // from starting signed in.
        FirebaseAuth.getInstance().signOut();
    }

    /** Clicks sign-in, runs the sign-in screen it starts and hands its result back. */
    private void signIn(FirstLaunchActivity onboarding) {
        onboarding.findViewById(R.id.google_login).performClick();
        // Sign-in is started for a result, so the request comes from the for-result queue and is
        // answered below with the same intent.
        ShadowActivity.IntentForResult request = shadowOf(onboarding).getNextStartedActivityForResult();
        assertEquals(GoogleSignInActivity.class.getName(), request.intent.getComponent().getClassName());
        GoogleSignInActivity signIn = Robolectric.buildActivity(GoogleSignInActivity.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The sign-in screen must finish on its own during setup and idle, leaving a result code
        // and intent to pass back.
        assertTrue(signIn.isFinishing());
        shadowOf(onboarding).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // Idles so the result handling posted to the main thread runs before the signed-in user is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signInWithoutSubscriptionOffersTrialInStore() {
        FirstLaunchActivity onboarding = Robolectric.buildActivity(FirstLaunchActivity.class).setup().get();
        signIn(onboarding);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        // The store is told to show its subscriptions, which is how the trial is offered.
        assertTrue(next.getBooleanExtra(StoreActivity.showSubscriptionsExtraKey(), false));
        assertTrue(onboarding.isFinishing());
        assertFalse(FirstLaunchActivity.Companion.isFirstLaunch(app));
    }

    @Test
    public void subscriberSignsInThenCloudPageThenSkip() {
        TestPaid.setPaid(app);
        FirstLaunchActivity onboarding = Robolectric.buildActivity(FirstLaunchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DTHorizontalScrollView pages = onboarding.findViewById(R.id.scroll_view);
        // Page 0 is sign-in; after a paid sign-in the scroll view moves to page 1, the cloud page.
        assertEquals(0, pages.selectedIndex);
        signIn(onboarding);
        assertEquals(1, pages.selectedIndex);
        assertFalse(onboarding.isFinishing());
        // Onboarding is still open, so the flag stays set until the user leaves it with skip.
        assertTrue(FirstLaunchActivity.Companion.isFirstLaunch(app));

        onboarding.findViewById(R.id.cloudstorage_skip).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(FirstLaunchActivity.Companion.isFirstLaunch(app));
    }
}
