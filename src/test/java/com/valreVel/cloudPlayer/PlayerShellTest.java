/*
 * Robolectric tests of the shell that the albums, songs, radio and settings screens share through
 * BasePlayerActivity: the drawer's menu and header, the toolbar's up/drawer toggle, the
 * now-playing bottom sheet, and the item options sheet with its data-use prompt. Each test binds
 * AudioPlayerService after TestMedia.forgetDatabase, and the media tests go through
 * connectedAlbums so the provider has rows to query. Time moves only by idling the main looper.
 * Started activities pile up in the shadow application's queue, so a test drains that queue before
 * the action whose intent it reads back.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player shell (BasePlayerActivity): drawer, now-playing sheet, item options. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlayerShellTest {
    /**
     * Set anew before every test; the option-menu tests read the player's queue from it.
     */
    private Application app;
    private AudioPlayerService service;

    @Before
    public void setUp() {
        // Runs before the service is bound, so the service and every screen built in the test meet
        // the state TestMedia leaves.
        TestMedia.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        service = AppHost.bindPlayerService(app);
    }

    /**
     * Runs main-looper tasks due within the next ms milliseconds of the virtual clock; idle(0)
     * runs only tasks that are already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the activity that a drawer item starts, or null if it starts none. The drain comes
     * first so the returned intent can only come from this tap, and the 300 ms idle covers work
     * the shell posts with a delay.
     */
    private Intent picked(BasePlayerActivity activity, int navId) {
        // Each call removes one intent, so the empty body just loops until the queue is empty.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        NavigationView nav = activity.findViewById(R.id.navigation);
        nav.getMenu().performIdentifierAction(navId, 0);
        idle(300);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void drawerShowsEnabledScreensAndOpensThem() {
        // With only these three screens enabled, artists and videos must be hidden from the
        // drawer.
        SettingsUtils.setEnabledScreens(app, new HashSet<>(Arrays.asList("albums", "songs", "radio")));
        BasePlayerActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        idle(0);
        Menu menu = ((NavigationView) albums.findViewById(R.id.navigation)).getMenu();
        assertTrue(menu.findItem(R.id.nav_songs).isVisible());
        assertTrue(menu.findItem(R.id.nav_radio).isVisible());
        assertFalse(menu.findItem(R.id.nav_artists).isVisible());
        assertFalse(menu.findItem(R.id.nav_videos).isVisible());
        // The drawer checks the item of the screen that is currently showing.
        assertTrue(menu.findItem(R.id.nav_albums).isChecked());

        assertEquals(SongsActivity.class.getName(), picked(albums, R.id.nav_songs).getComponent().getClassName());
        // Moving to another main screen finishes the one it leaves, so those screens do not stack
        // up.
        assertTrue(albums.isFinishing());
        BasePlayerActivity songs = Robolectric.buildActivity(SongsActivity.class).setup().get();
        assertEquals(RadioActivity.class.getName(), picked(songs, R.id.nav_radio).getComponent().getClassName());
        // settings opens on top: the screen stays
        BasePlayerActivity radio = Robolectric.buildActivity(RadioActivity.class).setup().get();
        assertEquals(SettingsActivity.class.getName(), picked(radio, R.id.nav_settings).getComponent().getClassName());
        assertFalse(radio.isFinishing());
    }

    /**
     * FirebaseAuth is a process-wide singleton, so signing out after every test keeps the header
     * test's sign-in from reaching the others.
     */
    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void drawerHeaderOffersSignInThenShowsSignedInAccount() {
        // The controller is kept so the test can drive pause and resume later.
        org.robolectric.android.controller.ActivityController<AlbumsActivity> controller = Robolectric.buildActivity(AlbumsActivity.class).setup();
        idle(0);
        View header = ((NavigationView) controller.get().findViewById(R.id.navigation)).getHeaderView(0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.signin_container).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.signout_container).getVisibility());

        // The credential's second argument is the name the header is expected to show once signed
        // in.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("ann@example.com", "Ann"));
        // The test expects the header to change only after a pause and resume, so the header is
        // re-read when the screen resumes.
        controller.pause().resume();
        idle(0);
        assertEquals(View.GONE, header.findViewById(R.id.signin_container).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.signout_container).getVisibility());
        assertEquals("Ann", ((TextView) header.findViewById(R.id.signout_text)).getText().toString());
    }

    @Test
    public void upLeavesOpenedAlbumThenToggleOpensDrawer() {
        // Opening with an AlbumId pushes that album's page on top, which gives exactly one
        // back-stack entry.
        Intent intent = new Intent(app, AlbumsActivity.class).putExtra("AlbumId", 1L).putExtra("AlbumName", "First Album");
        BasePlayerActivity albums = Robolectric.buildActivity(AlbumsActivity.class, intent).setup().get();
        idle(0);
        assertEquals(1, albums.getSupportFragmentManager().getBackStackEntryCount());
        androidx.drawerlayout.widget.DrawerLayout drawer = albums.findViewById(R.id.nav_drawer_layout);
        drawer.closeDrawer(android.view.Gravity.START, false); // opened once on a first start
        androidx.appcompat.widget.Toolbar toolbar = albums.findViewById(R.id.appbar_toolbar);
        assertFalse(albums.drawerToggle.isDrawerIndicatorEnabled()); // up arrow
        // With the up arrow showing, the toolbar's navigation click pops the album page instead of
        // opening the drawer.
        albums.clickListener.onClick(toolbar);
        idle(300);
        assertEquals(0, albums.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(albums.drawerToggle.isDrawerIndicatorEnabled());
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.START));
        // A one-element array lets the anonymous listener write the state; -1 means no change has
        // been seen yet.
        int[] state = {-1};
        drawer.addDrawerListener(new androidx.drawerlayout.widget.DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                state[0] = newState;
            }
        });
        albums.clickListener.onClick(toolbar); // the drawer toggle again: the drawer starts sliding in
        // Read before any idling, so the drawer has only begun to slide and reports STATE_SETTLING
        // rather than open.
        assertEquals(androidx.drawerlayout.widget.DrawerLayout.STATE_SETTLING, state[0]);
        assertEquals(0, albums.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(albums.isFinishing());
    }

    /**
     * Returns the _id of every row under uri in ascending order, or an empty array when the table
     * is empty. [0] is therefore the lowest id.
     */
    private long[] ids(Uri uri) {
        Cursor c = app.getContentResolver().query(uri, new String[]{"_id"}, null, null, "_id");
        long[] ids = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) ids[i] = c.getLong(0);
        c.close();
        return ids;
    }

    /**
     * Finds the sheet tagged "OptionMenu" and compares its row titles with the string resource.
     * Only the rows the RecyclerView has laid out are searched, and on a miss the AssertionError
     * lists the titles it did see.
     */
    private View optionRow(BasePlayerActivity activity, int titleRes) {
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("OptionMenu");
        RecyclerView list = sheet.getDialog().findViewById(R.id.recycler_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.title);
            titles.add(String.valueOf(t.getText()));
            if (app.getString(titleRes).contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError(app.getString(titleRes) + " not in " + titles);
    }

    /**
     * Writes and imports the sample files, then opens the albums screen. The 300 ms idle lets the
     * screen connect to the player service, which the assertion checks before any test relies on
     * it.
     */
    private BasePlayerActivity connectedAlbums() throws Exception {
        TestMedia.writeSamples();
        TestMedia.importLibrary(app);
        BasePlayerActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        idle(300);
        assertNotNull(BasePlayerActivity.getPlayerService(albums));
        return albums;
    }

    @Test
    public void nowPlayingSheetShowsPlayingSongAndExpandsCollapses() throws Exception {
        BasePlayerActivity albums = connectedAlbums();
        View sheet = albums.findViewById(R.id.player_sheet);
        // Plays the album with the lowest id; the song title is checked against SAMPLE_TITLES[0].
        albums.playItemIds(new long[]{ids(NGMediaStore.Albums.contentUri)[0]}, NGMediaStore.Albums.contentUri);
        // the service plays on its own thread: wait until the sheet shows the song
        MetadataEditorTest.await(() -> sheet.getVisibility() == View.VISIBLE
                && TestMedia.SAMPLE_TITLES[0].contentEquals(((TextView) albums.findViewById(R.id.npbar_title)).getText()));

        // Tapping the bar expands the sheet, and back then collapses it instead of leaving the
        // screen; 500 ms covers the sheet's animation.
        albums.findViewById(R.id.player_bar).performClick();
        idle(500);
        assertTrue(albums.isBottomSheetExpanded());
        albums.onBackPressed();
        idle(500);
        assertFalse(albums.isBottomSheetExpanded());
    }

    @Test
    public void itemOptionAddToQueueReachesThePlayer() throws Exception {
        BasePlayerActivity albums = connectedAlbums();
        long[] songs = ids(NGMediaStore.Media.contentUri);
        // Unlike the data-use test, which passes 0 for a file that is not local, this passes 1,
        // and the add reaches the queue without a dialog.
        albums.showItemOptionsMenu(NGMediaStore.Media.contentUri, songs[0], "Alpha", 1);
        idle(300);
        optionRow(albums, R.string.add_to_queue).performClick();
        // Polls for up to 40 × 50 ms = 2 s of looper time, stopping as soon as the queue exists.
        for (int i = 0; i < 40 && service.getCurrentQueue() == null; i++) idle(50);
        assertNotNull(service.getCurrentQueue());
        // One song added gives a queue of exactly one item.
        assertEquals(1, ((ArrayPlayQueue) service.getCurrentQueue()).size());
    }

    @Test
    public void dataUseDialogOfCloudItemOpensSettingsOnPositiveOnly() throws Exception {
        BasePlayerActivity albums = connectedAlbums();
        long song = ids(NGMediaStore.Media.contentUri)[0];
        // The negative button is tried first, so the positive round starts from a queue the
        // negative round left empty.
        for (int button : new int[]{androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE, androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE}) {
            while (shadowOf(app).getNextStartedActivity() != null) { }
            albums.showItemOptionsMenu(NGMediaStore.Media.contentUri, song, "Alpha", 0); // not a local file
            idle(300);
            optionRow(albums, R.string.play_next).performClick();
            idle(300);
            // No data-use consent is given in this test, so a play on a non-local item must show
            // this dialog first.
            DialogFragment dialog = (DialogFragment) albums.getSupportFragmentManager().findFragmentByTag("DataUseDialog");
            assertNotNull("data use is off: the dialog asks", dialog);
            ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(button).performClick();
            idle(300);
            Intent next = shadowOf(app).getNextStartedActivity();
            // Only the positive button opens settings; the negative one starts nothing.
            if (button == androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE) {
                assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
            } else {
                assertEquals(null, next);
            }
            // Neither answer plays the song, so the queue stays null in both rounds.
            assertEquals(null, service.getCurrentQueue());
        }
    }
}
