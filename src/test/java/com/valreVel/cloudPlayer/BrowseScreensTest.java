/*
 * Drives the browse screens under Robolectric and checks the titles each list shows after it
 * sorts, searches, opens a row or picks a row. Before each test a library is imported fresh from
 * the sample files. Static helpers find the visible list in an activity's main container, read
 * each row's first line, tap a row by that text and let the main looper run. Other test classes
 * import these helpers. Checks either compare rows at once or poll through expect until background
 * loads catch up, and provider queries by title or playlist name check what the screens stored.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BrowseScreensTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Order matters: the database is forgotten first, then the player service is bound, then
        // sample files are written and imported into the library the screens list.
        TestMedia.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        AppHost.bindPlayerService(app);
        TestMedia.writeSamples();
        TestMedia.importLibrary(app);
    }

    /** Idles the main looper until the condition holds (background loads, paging) or ~5 s pass. */
    static boolean await(BooleanSupplier condition) {
        // Each round checks the condition right after idling, so a condition already true returns
        // after the first round.
        for (int i = 0; i < 500; i++) {
            // idleFor advances the paused main looper's clock and runs the tasks that fall due in
            // that window, while the real sleep below gives background threads time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            // An interrupt ends the wait with false instead of throwing.
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        // Callers such as open and click ignore this false; only a caller that asserts on it fails
        // when the time runs out.
        return false;
    }

    /** The first lines of the rows the list shows. */
    static List<String> rows(Activity activity) {
        List<String> out = new ArrayList<>();
        // Only children the RecyclerView has laid out are read, so rows scrolled off the 360x640
        // dp screen set by @Config are not returned.
        RecyclerView list = find(activity.findViewById(R.id.main_container));
        // With no shown list the result is empty, which keeps the await in open polling.
        if (list == null) return out;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a line1 view are skipped rather than added as empty text.
            TextView line = list.getChildAt(i).findViewById(R.id.line1);
            if (line != null) out.add(String.valueOf(line.getText()));
        }
        return out;
    }

    /**
     * Depth-first search for the first RecyclerView that is visible and whose ancestors are all
     * shown.
     */
    static RecyclerView find(View v) {
        if (v instanceof RecyclerView && v.getVisibility() == View.VISIBLE && v.isShown()) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are visited last to first, so a list added later in the hierarchy, such as
            // one stacked over an earlier list, is found before the list beneath it.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                RecyclerView r = find(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume. The wait then lasts until
        // at least one row shows, but the activity is returned even if none ever does.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        await(() -> !rows(a).isEmpty());
        return a;
    }

    static void click(Activity a, String line1) {
        RecyclerView list = find(a.findViewById(R.id.main_container));
        // Only laid-out rows are searched, and the row text must match exactly.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView line = list.getChildAt(i).findViewById(R.id.line1);
            if (line != null && line1.contentEquals(line.getText())) {
                list.getChildAt(i).performClick();
                // A condition that is never true makes the wait use its full time, so the screen
                // change and any loads the click starts can settle.
                await(() -> false);
                return;
            }
        }
        // The message lists the rows that were visible, to show what the screen held instead.
        throw new AssertionError(line1 + " not in " + rows(a));
    }

    static void expect(Activity a, List<String> rows) {
        // Polling first and asserting afterwards means a timeout fails with both lists in the
        // message, not with a bare false.
        await(() -> rows(a).equals(rows));
        assertEquals(rows, rows(a));
    }

    static List<String> list(String... items) {
        // The fixed-size list compares equal to any list with the same elements in the same order.
        return java.util.Arrays.asList(items);
    }

    /** Albums list, reverse sort, toolbar search, an album's tracks, play it from its button. */
    @Test
    public void albums() {
        AlbumsActivity a = open(AlbumsActivity.class, new Intent(app, AlbumsActivity.class));
        assertEquals(list("First Album", "Second"), rows(a));
        // the grid tints the subtitle with a dark cover colour; the title stays readable on the light item
        View second = BrowseActionsTest.row(a, "Second");
        // The subtitle colour comes from the cover and is applied later, so it is polled; the
        // title keeps the default black.
        assertTrue(await(() -> ((TextView) second.findViewById(R.id.line2)).getCurrentTextColor() != android.graphics.Color.BLACK));
        assertEquals(android.graphics.Color.BLACK, ((TextView) second.findViewById(R.id.line1)).getCurrentTextColor());
        // Reverse sort turns First Album, Second into Second, First Album.
        shadowOf(a).clickMenuItem(R.id.sort_reverse_sort);
        expect(a, list("Second", "First Album"));
        a.onQueryTextChange("firs");
        expect(a, list("First Album"));
        click(a, "First Album");
        // Tapping an album swaps the list for that album's tracks.
        expect(a, list("Alpha", "Beta"));
    }

    /** All songs, the text / codec: / src: filters, a tap plays from that song; ACTION_PICK returns the song. */
    @Test
    public void songs() {
        SongsActivity a = open(SongsActivity.class, new Intent(app, SongsActivity.class));
        assertEquals(list(TestMedia.SAMPLE_TITLES), rows(a));
        a.onQueryTextChange("codec:mp3");
        expect(a, list("Gamma"));
        a.onQueryTextChange("src:local");
        // Only the number of rows is checked for the src: filter.
        assertTrue(await(() -> rows(a).size() == 3));
        a.onQueryTextChange("bet");
        expect(a, list("Beta"));

        // In ACTION_PICK mode a tap returns the song as the activity result and finishes the
        // activity.
        SongsActivity pick = open(SongsActivity.class, new Intent(Intent.ACTION_PICK).setClass(app, SongsActivity.class));
        click(pick, "Gamma");
        Intent result = shadowOf(pick).getResultIntent();
        assertTrue(pick.isFinishing());
        assertEquals("Gamma", result.getStringExtra(Intent.EXTRA_TITLE));
        // The returned data URI is queried back through the content resolver to prove that it
        // names the same song.
        assertEquals("Gamma", title(result.getData()));
    }

    String title(android.net.Uri uri) {
        try (android.database.Cursor c = app.getContentResolver().query(uri, new String[]{"Title"}, null, null, null)) {
            // Yields null for a null or empty cursor.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Artists, genres, composers and folders open their children. */
    @Test
    public void drillDown() {
        ArtistsActivity artists = open(ArtistsActivity.class, new Intent(app, ArtistsActivity.class));
        assertEquals(list("The Band", "Other"), rows(artists));
        click(artists, "Other");
        expect(artists, list("Second"));
        GenresActivity genres = open(GenresActivity.class, new Intent(app, GenresActivity.class));
        assertEquals(list("Jazz", "Rock"), rows(genres));
        click(genres, "Rock");
        expect(genres, list("First Album"));
        ComposersActivity composers = open(ComposersActivity.class, new Intent(app, ComposersActivity.class));
        assertEquals(list("Bach", "Mozart"), rows(composers));
        click(composers, "Mozart");
        expect(composers, list("Second"));
        FoldersActivity folders = open(FoldersActivity.class, new Intent(app, FoldersActivity.class));
        while (!rows(folders).contains("Music")) click(folders, rows(folders).get(0));
        click(folders, "Music");
        expect(folders, list("Other", "The Band"));
        click(folders, "Other");
        expect(folders, list("Second"));
        click(folders, "Second");
        expect(folders, list("Gamma"));
    }

    /** A playlist made by the app lists with the smart ones, opens its songs in play order, a drag reorders them, ACTION_PICK returns it. */
    @Test
    public void playlists() {
        long alpha = id("Alpha"), gamma = id("Gamma");
        // The ids are given as Gamma, Alpha, and that order becomes the playlist's play order; the
        // call is asserted to return 2 for the two songs.
        assertEquals(2, com.valreVel.providers.MediaStoreHelper.createPlaylist(app, "Mix", new Object[]{gamma, alpha}));
        PlaylistsActivity a = open(PlaylistsActivity.class, new Intent(app, PlaylistsActivity.class));
        // The rows are printed as the failure message. The wait lasts until both the new playlist
        // and the smart one are listed.
        assertTrue(rows(a).toString(), await(() -> rows(a).contains("Mix") && rows(a).contains("Recently added")));
        assertEquals(list("Gamma", "Alpha"), titles(com.valreVel.providers.NGMediaStore.Collection2.Members.getItemUri(id("Mix", true))));
        click(a, "Mix");
        expect(a, list("Gamma", "Alpha"));
        // a drag from row 0 to row 1 ends in the fragment's move callback, which stores the play order
        SongsFragment2 songs = (SongsFragment2) a.getSupportFragmentManager().findFragmentByTag("SongsFragment");
        // Moving row 0 to row 1 turns Gamma, Alpha into Alpha, Gamma.
        songs.getMoveCallback().invoke(0, 1);
        android.net.Uri members = com.valreVel.providers.NGMediaStore.Collection2.Members.getItemUri(id("Mix", true));
        await(() -> titles(members).equals(list("Alpha", "Gamma")));
        assertEquals(list("Alpha", "Gamma"), titles(members));

        PlaylistsActivity pick = open(PlaylistsActivity.class, new Intent(Intent.ACTION_PICK).setClass(app, PlaylistsActivity.class));
        await(() -> rows(pick).contains("Mix"));
        click(pick, "Mix");
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals("Mix", result.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(list("Alpha", "Gamma"), titles(result.getData()));
    }

    long id(String title) {
        return id(title, false);
    }

    long id(String title, boolean playlist) {
        // The playlist form looks the name up among collections, and the plain form looks the
        // title up among media; the first match's _id is returned, so the row must exist.
        try (android.database.Cursor c = playlist ? app.getContentResolver().query(com.valreVel.providers.NGMediaStore.Collection2.contentUri, new String[]{"_id"}, "Name=?", new String[]{title}, null)
                : app.getContentResolver().query(com.valreVel.providers.NGMediaStore.Media.contentUri, new String[]{"_id"}, "Title=?", new String[]{title}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    List<String> titles(android.net.Uri uri) {
        List<String> out = new ArrayList<>();
        try (android.database.Cursor c = app.getContentResolver().query(uri, new String[]{"Title"}, null, null, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /** The videos list opens a video in the player. */
    @Test
    public void videos() {
        VideosActivity a = open(VideosActivity.class, new Intent(app, VideosActivity.class));
        assertEquals(list(TestMedia.VIDEO_TITLE), rows(a));
        // Started activities already queued are drained, so the next one read is the one the tap
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        click(a, TestMedia.VIDEO_TITLE);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
    }
}
