/*
 * Checks the sign-in round trip and the settings sync it starts, under Robolectric. The albums
 * screen starts signed out, starts GoogleSignInActivity for a result, and gets that activity's
 * result passed back by hand. It then checks that the drawer header shows the user's display name.
 * Settings changes are read back from the Firestore document users/{uid}/settings/{package name}.
 * The auth, Firestore and Database singletons are shared by every test in the JVM, so clearCloud
 * empties them around each test.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.TwoStatePreference;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.valreVel.cloudPlayerPro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import unnamed.SettingsStore;

import static com.valreVel.cloudPlayer.SettingsPrefsTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in from the drawer shows the user; settings sync to the user's store and back; sign-out stops it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SignInSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after, so cloud state left by this test or an earlier one never reaches
     * the next.
     */
    @Before
    @After
    public void clearCloud() {
        FirebaseAuth.getInstance().signOut();
        FirebaseFirestore.getInstance().clearAll();
        FirebaseDatabase.getInstance().clearAll();
    }

    /**
     * Advances the main looper's clock by 2 s and runs what falls due in that time, without
     * sleeping in real time.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Needs a signed-in user, since the uid keys the path; each call reads the document anew.
     */
    private DocumentSnapshot cloudSettings() throws Exception {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        return FirebaseFirestore.getInstance().collection("users").document(uid)
                .collection("settings").document(app.getPackageName()).get().getResult();
    }

    @Test
    public void signInShowsUserAndSettingsSyncUntilSignOut() throws Exception {
        TestPaid.setPaid(app);
        // A device has an id (Robolectric leaves it unset).
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f3c1a2b9d8e7f60");
        // Android creates the media provider (which follows the sign-in state) at process start;
        // Robolectric only on first use.
        app.getContentResolver().acquireContentProviderClient(com.valreVel.providers.NGMediaStore.authority).close();
        // The player service is bound before the first screen is built.
        AppHost.bindPlayerService(app);
        ActivityController<AlbumsActivity> controller = Robolectric.buildActivity(AlbumsActivity.class).setup();
        settle();
        AlbumsActivity albums = controller.get();
        assertEquals(View.VISIBLE, albums.navHeaderView.findViewById(R.id.signin_container).getVisibility());
        albums.navHeaderView.findViewById(R.id.signin_click).performClick();
        // Robolectric only records the started intent, so the sign-in activity is built by hand
        // below from this same intent.
        ShadowActivity.IntentForResult request = shadowOf(albums).getNextStartedActivityForResult();
        // Moves the albums screen to the background while the sign-in activity is in front.
        controller.pause().stop();
        GoogleSignInActivity signIn = Robolectric.buildActivity(GoogleSignInActivity.class, request.intent).setup().get();
        settle();
        // Delivers the sign-in activity's result code and data to the albums screen as its
        // activity result.
        shadowOf(albums).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // Brings the albums screen back to the front; the header checks below read its state after
        // this resume.
        controller.restart().resume();
        settle();
        // Hidden once signed in; endsWith below allows text before the display name.
        assertEquals(View.GONE, albums.navHeaderView.findViewById(R.id.signin_container).getVisibility());
        String name = ((TextView) albums.navHeaderView.findViewById(R.id.signout_text)).getText().toString();
        assertTrue(name, name.endsWith(FirebaseAuth.getInstance().getCurrentUser().getDisplayName()));

        // A setting changed while signed in goes to the user's store...
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((TwoStatePreference) fragment(settings).findPreference("portrait_lock")).performClick();
        settle();
        // The click turns portrait_lock on, and the change must be stored in the cloud under the
        // key PortraitLock.
        assertEquals(Boolean.TRUE, cloudSettings().get("PortraitLock"));

        // ...and comes back after the local settings are lost, at the next sign-in.
        SettingsStore.removeAll(app, new String[]{"PortraitLock", "FirebaseSettingsSync"});
        // Both local keys are gone before signing out, so the device has no local value and no
        // sync state for the next sign-in.
        FirebaseAuth.getInstance().signOut();
        settle();
        // The local value is false here, so the true checked after the next sign-in can only come
        // from the cloud document.
        assertFalse(SettingsUtils.isPortraitLock(app));
        // Built with no intent; the assertion that follows depends on setup alone signing the user
        // back in.
        Robolectric.buildActivity(GoogleSignInActivity.class).setup();
        settle();
        assertTrue(SettingsUtils.isPortraitLock(app));

        // Signed out, changes stay on the device.
        Robolectric.buildActivity(GoogleSignOutActivity.class).setup();
        settle();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((TwoStatePreference) fragment(again).findPreference("flat_grid")).performClick();
        settle();
        // The change is applied on the device even while signed out.
        assertTrue(SettingsUtils.isFlatGrid(app));
        Robolectric.buildActivity(GoogleSignInActivity.class).setup();
        settle();
        // After signing in again, the cloud document still lacks FlatGrid: a change made while
        // signed out is not uploaded, at sign-in or before it.
        assertEquals(null, cloudSettings().get("FlatGrid"));
    }
}
