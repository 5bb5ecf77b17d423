/*
 * Tests the tag editor end to end: real MP3 files are imported into the library,
 * MetadataEditorActivity is opened for one or more library ids, fields are edited, and
 * closeActivity saves. The await helper advances the main looper and polls a condition. The row
 * helper reads a song's library columns back, and jaudiotagger reads the file tags. Editor fields
 * fill in asynchronously, so every test waits for a loaded value before typing. The saves to the
 * library and to the files are awaited separately.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing a song's tags in the editor changes the file's tags and the library rows. */
@RunWith(RobolectricTestRunner.class)
public class MetadataEditorTest {

    /**
     * Up to 100 rounds, each advancing the main looper by 500 ms and sleeping 50 ms of real time:
     * about 5 s real and 50 s of looper time in all. Fails through the final assert if the
     * condition never turns true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the first matching row as [_id, Title, ArtistName, AlbumName, TrackNumber]. Returns
     * null when the query gives no cursor or no rows. The where text is passed to the query as raw
     * SQL.
     */
    static String[] row(Application app, String where) {
        try (Cursor c = app.getContentResolver().query(NGMediaStore.Media.contentUri,
                new String[]{"_id", "Title", "ArtistName", "AlbumName", "TrackNumber"}, where, null, null)) {
            if (c == null || !c.moveToFirst()) return null;
            return new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)};
        }
    }

    @Test
    public void editorWritesFileTagsAndLibrary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binds the artwork service before files are written and imported.
        AppHost.bindArtworkService(app);
        File file = ArtworkFiles.mp3(ArtworkFiles.musicDir(app), "song.mp3", "Old Title", "Old Artist", "Old Album", 1, null);
        ArtworkFiles.importAll(app);
        // Finds the imported row by its file path; its _id identifies the song to the editor.
        String[] before = row(app, "LocalPath='" + file.getPath() + "'");
        assertEquals("Old Title", before[1]);

        // setup() runs the activity through create, start and resume with the chosen ids.
        MetadataEditorActivity activity = Robolectric.buildActivity(MetadataEditorActivity.class,
                MetadataEditorActivity.createIntent(app, new Long[]{Long.valueOf(before[0])})).setup().get();
        EditText title = activity.findViewById(R.id.title);
        // Typing before the loaded title shows would let the load overwrite the new text.
        await(() -> "Old Title".equals(title.getText().toString()));
        assertEquals("1", ((EditText) activity.findViewById(R.id.track_number)).getText().toString());

        title.setText("New Title");
        ((EditText) activity.findViewById(R.id.artist)).setText("New Artist");
        ((EditText) activity.findViewById(R.id.album)).setText("New Album");
        ((EditText) activity.findViewById(R.id.track_number)).setText("7");
        activity.closeActivity(); // the toolbar's save (home) button
        assertTrue(activity.isFinishing());

        // The library update is asynchronous; once the title shows, the other columns are checked
        // in one read.
        await(() -> "New Title".equals(row(app, "_id=" + before[0])[1]));
        String[] after = row(app, "_id=" + before[0]);
        assertEquals("New Artist", after[2]);
        assertEquals("New Album", after[3]);
        assertEquals("7", after[4]);

        // Any failure while reading the tag counts as not done yet, and polling continues.
        await(() -> {
            try {
                return "New Title".equals(AudioFileIO.read(file).getTag().getFirst(FieldKey.TITLE));
            } catch (Exception e) {
                return false;
            }
        });
        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals("New Artist", tag.getFirst(FieldKey.ARTIST));
        assertEquals("New Album", tag.getFirst(FieldKey.ALBUM));
        assertEquals("7", tag.getFirst(FieldKey.TRACK));
    }

    /** Several songs: title and track are hidden, differing values show "*" and stay untouched on save. */
    @Test
    public void multipleSongsKeepTheirOwnValues() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.bindArtworkService(app);
        File dir = ArtworkFiles.musicDir(app);
        // Both songs share an album but differ in artist and track, so only the album can show one
        // common value.
        File a = ArtworkFiles.mp3(dir, "a.mp3", "Song A", "Artist A", "Same Album", 1, null);
        File b = ArtworkFiles.mp3(dir, "b.mp3", "Song B", "Artist B", "Same Album", 2, null);
        ArtworkFiles.importAll(app);
        // Each id comes from the song's own LocalPath row.
        String idA = row(app, "LocalPath='" + a.getPath() + "'")[0], idB = row(app, "LocalPath='" + b.getPath() + "'")[0];

        MetadataEditorActivity activity = Robolectric.buildActivity(MetadataEditorActivity.class,
                MetadataEditorActivity.createIntent(app, new Long[]{Long.valueOf(idA), Long.valueOf(idB)})).setup().get();
        EditText album = activity.findViewById(R.id.album);
        // The shared album filling in marks the load as done.
        await(() -> "Same Album".equals(album.getText().toString()));
        assertEquals(app.getString(R.string.editing_multiple_songs), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Artists that differ show "*" instead of a value.
        assertEquals("*", ((EditText) activity.findViewById(R.id.artist)).getText().toString());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.title).getVisibility());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.track_number).getVisibility());

        // Only the album is changed before saving.
        album.setText("Joint Album");
        activity.closeActivity();
        // Both rows must take the new album before the untouched fields are checked.
        await(() -> "Joint Album".equals(row(app, "_id=" + idB)[3]) && "Joint Album".equals(row(app, "_id=" + idA)[3]));
        // Each song keeps its own artist, so the "*" placeholder was not saved over them.
        assertEquals("Artist A", row(app, "_id=" + idA)[2]);
        assertEquals("Artist B", row(app, "_id=" + idB)[2]);
        // Song B's title is unchanged, so the hidden title field wrote nothing.
        assertEquals("Song B", row(app, "_id=" + idB)[1]);
    }

    /** A new album with the album artist left empty moves the song to that album in the library. */
    @Test
    public void newAlbumWithoutAlbumArtistMovesTheSong() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.bindArtworkService(app);
        // The song starts with an album and an artist; the test then clears the album artist
        // field.
        File file = ArtworkFiles.mp3(ArtworkFiles.musicDir(app), "song.mp3", "Title", "The Band", "Old Album", 1, null);
        ArtworkFiles.importAll(app);
        String id = row(app, "LocalPath='" + file.getPath() + "'")[0];

        MetadataEditorActivity activity = Robolectric.buildActivity(MetadataEditorActivity.class,
                MetadataEditorActivity.createIntent(app, new Long[]{Long.valueOf(id)})).setup().get();
        EditText album = activity.findViewById(R.id.album);
        await(() -> "Old Album".equals(album.getText().toString()));
        album.setText("Other Album");
        ((EditText) activity.findViewById(R.id.album_artist)).setText("");
        activity.closeActivity();

        // The row's album column changing shows the song now belongs to the new album.
        await(() -> "Other Album".equals(row(app, "_id=" + id)[3]));
        // The title stays as it was.
        assertEquals("Title", row(app, "_id=" + id)[1]);
    }

    /** After the editor is recreated, saving writes only the field edited since, not the restored ones. */
    @Test
    public void recreatedEditorKeepsUneditedValues() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.bindArtworkService(app);
        File dir = ArtworkFiles.musicDir(app);
        File a = ArtworkFiles.mp3(dir, "a.mp3", "Song A", "The Band", "Same Album", 1, null);
        // The albums differ only in letter case, so the saves below show whether the editor kept
        // each file's own album.
        File b = ArtworkFiles.mp3(dir, "b.mp3", "Song B", "The Band", "same album", 2, null);
        ArtworkFiles.importAll(app);
        String idA = row(app, "LocalPath='" + a.getPath() + "'")[0], idB = row(app, "LocalPath='" + b.getPath() + "'")[0];

        ActivityController<MetadataEditorActivity> controller = Robolectric.buildActivity(MetadataEditorActivity.class,
                MetadataEditorActivity.createIntent(app, new Long[]{Long.valueOf(idA), Long.valueOf(idB)})).setup();
        // Waits for the shared artist so the recreate happens after the fields have loaded.
        await(() -> "The Band".equals(((EditText) controller.get().findViewById(R.id.artist)).getText().toString()));
        // Recreate destroys the activity and builds a new one from saved state, as happens on a
        // configuration change.
        MetadataEditorActivity activity = controller.recreate().get();
        assertEquals("The Band", ((EditText) activity.findViewById(R.id.artist)).getText().toString());

        ((EditText) activity.findViewById(R.id.genre)).setText("Jazz");
        activity.closeActivity();
        // Genre is the only field edited after the recreate; both files must take it.
        await(() -> {
            try {
                return "Jazz".equals(AudioFileIO.read(a).getTag().getFirst(FieldKey.GENRE))
                        && "Jazz".equals(AudioFileIO.read(b).getTag().getFirst(FieldKey.GENRE));
            } catch (Exception e) {
                return false;
            }
        });
        // Each file keeps its own album case. If restored fields counted as edits, both files
        // would get one album value.
        assertEquals("Same Album", AudioFileIO.read(a).getTag().getFirst(FieldKey.ALBUM));
        assertEquals("same album", AudioFileIO.read(b).getTag().getFirst(FieldKey.ALBUM));
    }
}
