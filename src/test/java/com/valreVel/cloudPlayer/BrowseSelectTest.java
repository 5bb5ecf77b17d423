/*
 * Runs the multi-select action mode on the browse lists, using the helpers from BrowseScreensTest
 * and BrowseActionsTest. Each test selects rows, runs a menu command, and then checks the bound
 * player service's queue, the stored playlists, the editor's start intent or the files on storage.
 * setUp imports the samples and keeps the service so that its queue can be read.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.valreVel.cloudPlayerPro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import static com.valreVel.cloudPlayer.BrowseScreensTest.await;
import static com.valreVel.cloudPlayer.BrowseScreensTest.expect;
import static com.valreVel.cloudPlayer.BrowseScreensTest.list;
import static com.valreVel.cloudPlayer.BrowseScreensTest.rows;
import static com.valreVel.cloudPlayer.BrowseActionsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Multi-select on the browse lists (helpers in BrowseActionsTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BrowseSelectTest {
    private Application app;
    private AudioPlayerService service;

    @Before
    public void setUp() throws Exception {
        TestMedia.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        // The bound service is kept so that tests can read its queue after each command.
        service = AppHost.bindPlayerService(app);
        TestMedia.writeSamples();
        TestMedia.importLibrary(app);
        // the drawer opens by itself on the first start only
        unnamed.SettingsStore.putBoolean(app, "DrawerDisplayed", true);
    }

    /** Multi-select on the songs list: new queue, play next, add to queue, select all. */
    @Test
    public void multiSelectQueues() {
        SongsActivity a = open(SongsActivity.class);
        selectAndRun(a, R.id.menu_add_to_new_queue, "Alpha", "Gamma");
        // A new queue holds exactly the selected songs in the order they were selected.
        assertTrue(queue(service).toString(), await(() -> queue(service).equals(list("Alpha", "Gamma"))));
        // Running the command ends the action mode.
        assertEquals(null, a.actionMode);
        // held on its song, so that "next" stays after it
        service.sessionCallback.onPause();
        selectAndRun(a, R.id.menu_add_to_queue_next, "Beta");
        // Play next puts Beta right after the current position rather than at the end.
        assertEquals("Beta", queue(service).get(((ArrayPlayQueue) service.getCurrentQueue()).getCurrentPos() + 1));
        selectAndRun(a, R.id.menu_add_to_queue, "Alpha");
        // Add to queue appends: the two songs, Beta and then Alpha again make four, with Alpha
        // last.
        assertEquals(4, queue(service).size());
        assertEquals("Alpha", queue(service).get(3));
        selectAndRun(a, R.id.menu_select_all, "Beta");
        SongsFragment2 songs = (SongsFragment2) a.getSupportFragmentManager().findFragmentByTag("SongsFragment");
        // Select all, reached from a one-row selection, leaves all three songs selected.
        assertEquals(3, songs.getAdapter().getSelectedItems().size());
    }

    /** Selected albums and folders (with their sub-folders) stand for their songs. */
    @Test
    public void multiSelectExpandsAlbumsAndFolders() {
        AlbumsActivity albums = open(AlbumsActivity.class);
        selectAndRun(albums, R.id.menu_add_to_new_queue, "Second", "First Album");
        // Albums expand in selection order: Second gives Gamma, then First Album gives Alpha and
        // Beta.
        assertTrue(queue(service).toString(), await(() -> queue(service).equals(list("Gamma", "Alpha", "Beta"))));
        // the album screen's older cursor list (BaseItemFragment) has the same commands
        tap(albums, "First Album");
        expect(albums, list("Alpha", "Beta"));
        selectAndRun(albums, R.id.menu_add_to_queue, "Beta");
        // Adding Beta again appends a duplicate instead of skipping it.
        assertTrue(queue(service).toString(), await(() -> queue(service).equals(list("Gamma", "Alpha", "Beta", "Beta"))));
        FoldersActivity a = open(FoldersActivity.class);
        while (!rows(a).contains("Music")) tap(a, rows(a).get(0));
        tap(a, "Music");
        expect(a, list("Other", "The Band"));
        selectAndRun(a, R.id.menu_add_to_new_queue, "The Band", "Other");
        // The selected folders The Band and Other expand, sub-folders included, to Alpha, Beta,
        // Gamma.
        assertTrue(queue(service).toString(), await(() -> queue(service).equals(list("Alpha", "Beta", "Gamma"))));
    }

    /** Multi-select: add to a new playlist, edit the tags of the selection, delete files and rows. */
    @Test
    public void multiSelectPlaylistTagsDelete() throws Exception {
        SongsActivity a = open(SongsActivity.class);
        selectAndRun(a, R.id.menu_add_to_playlist, "Gamma", "Alpha");
        // The new-playlist dialog is answered with the name Picked, and the selected songs go into
        // that playlist.
        answer(a, "NewPlaylistDialog", "Picked");
        assertTrue(await(() -> titles("Picked").size() == 2));
        assertTrue(titles("Picked").containsAll(list("Alpha", "Gamma")));

        // Earlier activity starts are drained so that the next one read is the editor's.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        selectAndRun(a, R.id.menu_edit_metadata, "Beta", "Gamma");
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(MetadataEditorActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the selected ids as an array in selection order.
        assertEquals(Arrays.asList((Object) id("Beta"), id("Gamma")), Arrays.asList((Object[]) edit.getSerializableExtra("ItemIds")));
        a.actionMode.finish();
        // The action mode is closed and the looper settled so the delete starts from a fresh
        // selection.
        settle();

        File gamma = new File(TestMedia.storage(), "Music/Other/Second/01 Gamma.mp3");
        assertTrue(gamma.exists());
        selectAndRun(a, R.id.menu_delete, "Gamma");
        // The delete only happens after the dialog's positive button is pressed.
        press(a, "DeleteDialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(await(() -> TestMedia.count(app, "Title='Gamma'") == 0));
        // Deleting removes the file from storage as well as its library row.
        assertFalse(gamma.exists());
        expect(a, list("Alpha", "Beta"));
    }
}
