/*
 * Exercises MediaLibraryService's import through the content provider. Files written by TestMedia
 * are scanned, and the resulting Media, Albums, Artists, Genres, Composers and Folders rows are
 * read back with rows and compared as strings. Each test starts from a forgotten database. Scans
 * are queued by requestScan, startWithUri or broadcasts, then carried out by
 * TestMedia.runLibraryService, with TestMedia.idleProvider letting the provider finish pending
 * work before queries. The tests cover a full import, a rescan after a deletion, a single-folder
 * scan, a reset and the automatic rescan after the system media scan.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valreVel.providers.NGMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Importing the device's files into the library (MediaLibraryService), rescan, folder scan, reset. */
@RunWith(RobolectricTestRunner.class)
public class LibraryImportTest {
    private Application app;

    @Before
    public void setUp() {
        TestMedia.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
    }

    /** The rows of a provider query, each as "value|value". */
    private List<String> rows(Uri uri, String[] columns, String selection, String order) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, columns, selection, null, order)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Columns are read as strings and joined with "|"; Title and Duration come out
                    // as "Clip|3000". A null column is appended as the text "null".
                    row.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void importPutsTaggedFilesInTheLibrary() throws Exception {
        TestMedia.writeSamples();
        assertEquals(3, TestMedia.importLibrary(app));

        // Songs are the Type=2 rows, ordered by SortTitle. Duration and MIME type come from the
        // files: audio/x-wav for the WAVs, audio/mpeg for Gamma.
        assertEquals(List.of("Alpha|The Band|First Album|Rock|Bach|1|2001|1500|audio/x-wav",
                        "Beta|The Band|First Album|Rock|Bach|2|2001|2000|audio/x-wav",
                        "Gamma|Other|Second|Jazz|Mozart|1|1999|2482|audio/mpeg"),
                rows(NGMediaStore.Media.contentUri, new String[]{"Title", "ArtistName", "AlbumName", "GenreName", "ComposerName",
                        "TrackNumber", "Year", "Duration", "MimeType"}, "Type=2", "SortTitle"));
        assertEquals(List.of("Clip|3000"), rows(NGMediaStore.Media.contentUri, new String[]{"Title", "Duration"}, "Type=1", null));
        // MediaCount per album counts its songs: 2 for First Album (Alpha and Beta), 1 for Second.
        assertEquals(List.of("First Album|The Band|2|2001", "Second|Other|1|1999"),
                rows(NGMediaStore.Albums.contentUri, new String[]{"AlbumName", "ArtistName", "MediaCount", "Year"}, null, "SortAlbumName"));
        assertEquals(List.of("The Band|1|2", "Other|1|1"), // "The" does not count in the sort name
                rows(NGMediaStore.Artists.albumArtistsUri, new String[]{"Name", "AlbumCount", "MediaCount"}, null, "SortName"));
        assertEquals(List.of("The Band|2", "Other|1"), rows(NGMediaStore.Artists.artistsUri, new String[]{"Name", "MediaCount"}, null, "SortName"));
        assertEquals(List.of("Jazz|1", "Rock|2"), rows(NGMediaStore.Genres.contentUri, new String[]{"Name", "MediaCount"}, null, "SortName"));
        assertEquals(List.of("Bach|2", "Mozart|1"), rows(NGMediaStore.Composers.contentUri, new String[]{"Name", "MediaCount"}, null, "SortName"));
        // Folders are named after their directory; First Album's folder holds Alpha and Beta.
        assertEquals(List.of("First Album|2"), rows(NGMediaStore.Folders.contentUri, new String[]{"Name", "MediaCount"}, "Name='First Album'", null));
    }

    @Test
    public void rescanAfterDeletingAFileRemovesItAndItsOrphans() throws Exception {
        List<File> files = TestMedia.writeSamples();
        TestMedia.importLibrary(app);
        assertTrue(files.get(2).delete()); // Gamma, alone in its album, artist, genre, composer and folder

        // This only queues the scan; the service run below performs it.
        MediaLibraryService.scanner.requestScan(app, true); // the player screen's "rescan"
        assertEquals(1, TestMedia.runLibraryService(app));
        // Lets the provider finish pending work before the orphan checks below.
        TestMedia.idleProvider(app);

        assertEquals(List.of("Alpha", "Beta"), rows(NGMediaStore.Media.contentUri, new String[]{"Title"}, "Type=2", "SortTitle"));
        // Gamma was the only member of its album, artist, genre, composer and folder, so none of
        // them may survive, while Alpha and Beta keep theirs.
        assertEquals(List.of("First Album"), rows(NGMediaStore.Albums.contentUri, new String[]{"AlbumName"}, null, null));
        assertEquals(List.of("The Band"), rows(NGMediaStore.Artists.artistsUri, new String[]{"Name"}, null, null));
        assertEquals(List.of("Rock"), rows(NGMediaStore.Genres.contentUri, new String[]{"Name"}, null, null));
        assertEquals(List.of("Bach"), rows(NGMediaStore.Composers.contentUri, new String[]{"Name"}, null, null));
        assertEquals(List.of(), rows(NGMediaStore.Folders.contentUri, new String[]{"Name"}, "Name='Second'", null));
    }

    @Test
    public void folderScanAddsThatFolderOnly() throws Exception {
        TestMedia.writeSamples();
        TestMedia.importLibrary(app);
        File chosen = new File(app.getFilesDir(), "Chosen");
        TestMedia.wav(new File(chosen, "delta.wav"), 1000, new TestMedia.Tags("Delta", "New", "Fresh", "Pop", "Cage", 1, 2020));
        // late.wav sits in the storage Music folder, outside the chosen one. The folder scan must
        // add Delta and must not pick up Late.
        TestMedia.wav(new File(TestMedia.storage(), "Music/late.wav"), 1000, new TestMedia.Tags("Late", "New", "Fresh", "Pop", "Cage", 2, 2020));

        MediaLibraryService.library.startWithUri(app, Uri.fromFile(chosen)); // Settings: scan a chosen folder
        TestMedia.runLibraryService(app);

        assertEquals(List.of("Alpha", "Beta", "Delta", "Gamma"), rows(NGMediaStore.Media.contentUri, new String[]{"Title"}, "Type=2", "SortTitle"));
    }

    @Test
    public void resetEmptiesTheLibraryAndScansAgain() throws Exception {
        TestMedia.writeSamples();
        TestMedia.importLibrary(app);
        // Counts the provider's own playlists before the reset, so the test can check that the
        // reset recreates the same number.
        long ownPlaylists = rows(NGMediaStore.Collection2.contentUri, new String[]{"_id"}, null, null).size();

        // Settings > reset library
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.valreVel.action.RESET_DATABASE"));
        TestMedia.idleProvider(app);

        // A null selection counts every Media row, songs and Clip alike.
        assertEquals(0, TestMedia.count(app, null));
        assertEquals(List.of(), rows(NGMediaStore.Albums.contentUri, new String[]{"_id"}, null, null));
        assertEquals(ownPlaylists, rows(NGMediaStore.Collection2.contentUri, new String[]{"_id"}, null, null).size()); // smart playlists back
        // the reset asks for a new scan, which brings the files back
        TestMedia.runLibraryService(app);
        // 4 is Alpha, Beta, Gamma and Clip, all written by writeSamples in this test.
        assertEquals(4, TestMedia.count(app, null));
    }

    /** The automatic rescan after the system media scan keeps a missing song outside the library folders (and its play count). */
    @Test
    public void automaticRescanKeepsSongsOutsideTheLibraryFolders() throws Exception {
        // No samples are written here, so the library holds only what the folder scan adds.
        TestMedia.importLibrary(app);
        File chosen = new File(app.getFilesDir(), "Chosen");
        File delta = TestMedia.wav(new File(chosen, "delta.wav"), 1000, new TestMedia.Tags("Delta", "New", "Fresh", "Pop", "Cage", 1, 2020));
        MediaLibraryService.library.startWithUri(app, Uri.fromFile(chosen)); // Settings: scan a chosen folder
        TestMedia.runLibraryService(app);
        long id = Long.parseLong(rows(NGMediaStore.Media.contentUri, new String[]{"_id"}, "Title='Delta'", null).get(0));
        ContentValues played = new ContentValues();
        played.put("PlayCount", 3);
        // Exactly one row must be updated; the automatic rescan must then keep PlayCount 3.
        assertEquals(1, app.getContentResolver().update(NGMediaStore.Media.getItemUri(id), played, null, null));
        assertTrue(delta.delete()); // e.g. its storage is unmounted

        // The system broadcast for the storage root triggers the automatic rescan, and the idle
        // delivers it before the service runs.
        app.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_FINISHED", Uri.fromFile(TestMedia.storage())));
        TestMedia.idleProvider(app);
        assertEquals(1, TestMedia.runLibraryService(app));

        // Delta is still listed, and its PlayCount is still 3.
        assertEquals(List.of("Delta|3"), rows(NGMediaStore.Media.contentUri, new String[]{"Title", "PlayCount"}, "Type=2", null));
        MediaLibraryService.scanner.requestScan(app, true); // the player screen's "rescan" removes it
        TestMedia.runLibraryService(app);
        // Delta was the only row, so the count drops to 0.
        assertEquals(0, TestMedia.count(app, null));
    }
}
