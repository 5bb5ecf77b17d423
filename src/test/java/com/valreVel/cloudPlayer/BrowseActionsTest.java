package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.valreVel.cloudPlayer.BrowseScreensTest.await;
import static com.valreVel.cloudPlayer.BrowseScreensTest.expect;
import static com.valreVel.cloudPlayer.BrowseScreensTest.find;
import static com.valreVel.cloudPlayer.BrowseScreensTest.list;
import static com.valreVel.cloudPlayer.BrowseScreensTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Actions on the browse screens: play/shuffle, list/grid, genre, composer and video options, ban a folder, playlist editing. Multi-select: BrowseSelectTest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BrowseActionsTest {
    private Application app;
    private AudioPlayerService service;

    @Before
    public void setUp() throws Exception {
        TestMedia.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        service = AppHost.bindPlayerService(app);
        TestMedia.writeSamples();
        TestMedia.importLibrary(app);
        // the drawer opens by itself on the first start only
        unnamed.SettingsStore.putBoolean(app, "DrawerDisplayed", true);
    }

    /** An album plays from its row's options, and the album screen's button shuffles it. */
    @Test
    public void albumPlaysAndShuffles() {
        AlbumsActivity a = open(AlbumsActivity.class);
        option(a, "First Album", R.string.play_now);
        assertTrue(queue(service).toString(), await(() -> queue(service).equals(list("Alpha", "Beta"))));
        tap(a, "First Album");
        expect(a, list("Alpha", "Beta"));
        a.findViewById(R.id.fab).performClick();
        assertTrue(queue(service).toString(), await(() -> queue(service).size() == 2 && service.getCurrentQueue().isShuffleEnabled()));
        assertTrue(queue(service).containsAll(list("Alpha", "Beta")));
    }

    /** The albums menu switches grid and list; a new albums screen keeps the choice. */
    @Test
    public void albumsSwitchGridAndList() {
        AlbumsActivity a = open(AlbumsActivity.class);
        assertTrue(find(a.findViewById(R.id.main_container)).getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager);
        assertTrue(a.toolbar.getMenu().performIdentifierAction(R.id.list_view_menu_item, 0));
        settle();
        RecyclerView.LayoutManager lm = find(a.findViewById(R.id.main_container)).getLayoutManager();
        assertFalse(lm instanceof androidx.recyclerview.widget.GridLayoutManager);
        assertEquals(list("First Album", "Second"), rows(a));
        AlbumsActivity again = open(AlbumsActivity.class);
        assertFalse(find(again.findViewById(R.id.main_container)).getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager);
        assertTrue(again.toolbar.getMenu().performIdentifierAction(R.id.list_view_menu_item, 0));
        settle();
        assertTrue(find(again.findViewById(R.id.main_container)).getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager);
    }

    /** A genre's and a composer's options follow their (local) songs, not the row number. */
    @Test
    public void genreAndComposerOptionsFollowTheirSongs() {
        for (BasePlayerActivity a : List.of(open(GenresActivity.class), open(ComposersActivity.class))) {
            row(a, rows(a).get(1)).findViewById(R.id.overflow).performClick();
            RecyclerView items = dialog(a, "OptionMenu").findViewById(R.id.recycler_view);
            List<String> offered = new ArrayList<>();
            for (int i = 0; i < items.getChildCount(); i++) offered.add(String.valueOf(((TextView) items.getChildAt(i).findViewById(R.id.title)).getText()));
            assertTrue(offered.toString(), offered.contains(a.getString(R.string.play_now)) && !offered.contains(a.getString(R.string.set_as_ringtone)));
        }
    }

    /** A local video plays from its row's options without asking for data use. */
    @Test
    public void videoPlaysFromItsOptions() {
        VideosActivity a = open(VideosActivity.class);
        while (shadowOf(app).getNextStartedActivity() != null) { }
        option(a, TestMedia.VIDEO_TITLE, R.string.play_now);
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A folder plays from its options, its screen's button shuffles it, and a banned folder leaves the list and the library. */
    @Test
    public void folderPlaysShufflesAndIsBanned() {
        FoldersActivity a = open(FoldersActivity.class);
        while (!rows(a).contains("Music")) tap(a, rows(a).get(0));
        tap(a, "Music");
        expect(a, list("Other", "The Band"));
        option(a, "Other", R.string.play_now);
        assertTrue(queue(service).toString(), await(() -> queue(service).equals(list("Gamma"))));
        tap(a, "The Band");
        tap(a, "First Album");
        expect(a, list("Alpha", "Beta"));
        a.findViewById(R.id.fab).performClick();
        assertTrue(queue(service).toString(), await(() -> queue(service).size() == 2 && service.getCurrentQueue().isShuffleEnabled()));
        a.onBackPressed();
        settle();
        a.onBackPressed();
        expect(a, list("Other", "The Band"));
        option(a, "Other", R.string.ban_folder);
        press(a, "BanFolderDialog", DialogInterface.BUTTON_POSITIVE);
        expect(a, list("The Band"));
        assertEquals(0, TestMedia.count(app, "Title='Gamma'"));
        // and stays out of the library after a rescan
        MediaLibraryService.scanner.requestScan(app, true);
        TestMedia.runLibraryService(app);
        assertEquals(2, TestMedia.count(app, "Type=" + NGMediaStore.MediaType.Audio.getValue()));
    }

    /** A playlist is made with the list's button, renamed and deleted from its options; the device's playlists import over a same-named one. */
    @Test
    public void playlistCreateRenameDeleteImport() throws Exception {
        PlaylistsActivity a = open(PlaylistsActivity.class);
        a.findViewById(R.id.fab).performClick();
        answer(a, "NewPlaylistDialog", "Road");
        assertTrue(rows(a).toString(), await(() -> rows(a).contains("Road")));
        option(a, "Road", R.string.rename);
        answer(a, "RenameDialog", "Trip");
        assertTrue(rows(a).toString(), await(() -> rows(a).contains("Trip") && !rows(a).contains("Road")));

        // no device playlists: a toast says so
        shadowOf(a).clickMenuItem(R.id.import_playlists_menu_item);
        settle();
        assertEquals(app.getString(R.string.no_playlists_found), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        File m3u = new File(android.os.Environment.getExternalStorageDirectory(), "Playlists/Trip.m3u");
        m3u.getParentFile().mkdirs();
        java.nio.file.Files.write(m3u.toPath(), ("#EXTM3U\n" + new File(TestMedia.storage(), "Music/The Band/First Album/02 Beta.wav") + "\n").getBytes());
        // a same-named playlist is overwritten only on Overwrite, not on Cancel
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            shadowOf(a).clickMenuItem(R.id.import_playlists_menu_item);
            press(a, "ImportPlaylistsDialog", DialogInterface.BUTTON_POSITIVE);
            press(a, "PlaylistOverwriteDialog", button);
            settle();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? list("Beta") : list(), titles("Trip"));
        }

        option(a, "Trip", R.string.delete);
        press(a, "DeleteDialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows(a).toString(), await(() -> !rows(a).contains("Trip")));
        assertEquals(3, TestMedia.count(app, "Type=" + NGMediaStore.MediaType.Audio.getValue()));
    }

    /** Songs leave a playlist from their options, and select all + delete empties it; the files stay. */
    @Test
    public void playlistRemoveAndEmpty() {
        MediaStoreHelper.createPlaylist(app, "Mix", new Object[]{id("Gamma"), id("Alpha"), id("Beta")});
        PlaylistsActivity a = open(PlaylistsActivity.class);
        assertTrue(await(() -> rows(a).contains("Mix")));
        tap(a, "Mix");
        expect(a, list("Gamma", "Alpha", "Beta"));
        option(a, "Alpha", R.string.remove);
        press(a, "DeleteDialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(titles("Mix").toString(), await(() -> titles("Mix").equals(list("Gamma", "Beta"))));
        expect(a, list("Gamma", "Beta"));
        assertEquals(list("Gamma", "Beta"), titles("Mix"));
        // a long press drags a playlist's rows: selection starts from the menu
        shadowOf(a).clickMenuItem(R.id.select_items_menu_item);
        settle();
        assertTrue(a.actionMode.getMenu().performIdentifierAction(R.id.menu_select_all, 0));
        settle();
        assertTrue(a.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0));
        press(a, "DeleteDialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(await(() -> titles("Mix").isEmpty()));
        assertEquals(3, TestMedia.count(app, "Type=" + NGMediaStore.MediaType.Audio.getValue()));
    }

    // ---- driving the screens

    /** Lets posted work, background threads and the worker handler run for about a second. */
    static void settle() {
        for (int i = 0; i < 25; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    static <T extends Activity> T open(Class<T> cls) {
        T a = org.robolectric.Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
        await(() -> !rows(a).isEmpty());
        return a;
    }

    /** The list row whose first line reads line1. */
    static View row(Activity a, String line1) {
        RecyclerView list = find(a.findViewById(R.id.main_container));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView line = list.getChildAt(i).findViewById(R.id.line1);
            if (line != null && line1.contentEquals(line.getText())) return list.getChildAt(i);
        }
        throw new AssertionError(line1 + " not in " + rows(a));
    }

    static void tap(Activity a, String line1) {
        row(a, line1).performClick();
        settle();
    }

    static android.app.Dialog dialog(BasePlayerActivity a, String tag) {
        await(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Presses a button of the dialog shown under tag; answer types into its text field first. */
    static void press(BasePlayerActivity a, String tag, int button) {
        ((androidx.appcompat.app.AlertDialog) dialog(a, tag)).getButton(button).performClick();
        settle();
    }

    static void answer(BasePlayerActivity a, String tag, String text) {
        ((TextView) dialog(a, tag).findViewById(R.id.edittext)).setText(text);
        press(a, tag, DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps an entry of the options sheet that a row's overflow button opens. */
    static void option(BasePlayerActivity a, String line1, int titleRes) {
        row(a, line1).findViewById(R.id.overflow).performClick();
        RecyclerView items = dialog(a, "OptionMenu").findViewById(R.id.recycler_view);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (a.getString(titleRes).contentEquals(((TextView) items.getChildAt(i).findViewById(R.id.title)).getText())) {
                items.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError(a.getString(titleRes) + " not offered");
    }

    /** Long-presses the first row, taps the others into the selection and runs an action-mode command. */
    static void selectAndRun(BasePlayerActivity a, int command, String... lines) {
        row(a, lines[0]).performLongClick();
        settle();
        for (int i = 1; i < lines.length; i++) tap(a, lines[i]);
        assertTrue(a.actionMode.getMenu().performIdentifierAction(command, 0));
        settle();
    }

    /** The titles the player's queue holds, in queue order. */
    static List<String> queue(AudioPlayerService service) {
        List<String> out = new ArrayList<>();
        ArrayPlayQueue q = (ArrayPlayQueue) service.getCurrentQueue();
        for (int i = 0; q != null && i < q.size(); i++) out.add(q.getItem(i).getMetadata().getString("android.media.metadata.TITLE"));
        return out;
    }

    static long id(String title) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NGMediaStore.Media.contentUri, new String[]{"_id"}, "Title=?", new String[]{title}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** The titles of the named playlist's songs, in play order. */
    static List<String> titles(String playlist) {
        List<String> out = new ArrayList<>();
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor p = cr.query(NGMediaStore.Collection2.contentUri, new String[]{"_id"}, "Name=?", new String[]{playlist}, null);
             Cursor c = !p.moveToFirst() ? null : cr.query(NGMediaStore.Collection2.Members.getItemUri(p.getLong(0)), new String[]{"Title"}, null, null, null)) {
            while (c != null && c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }
}
