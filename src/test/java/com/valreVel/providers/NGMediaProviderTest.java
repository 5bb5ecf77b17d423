/*
 * Checks the ngpmedia content provider against the sample library that setUp writes and imports
 * after forgetting the database. Queries go through the content resolver: column collects one
 * column's values, id parses the first of them as a number, and uri builds a provider URI under
 * NGMediaStore's prefix. The first test walks the item, album, artist, genre, composer, folder and
 * source URIs, the smart and user playlists, and row deletion. The second inserts a cloud song and
 * runs the songs list's filter query through MediaDao on a background executor.
 */
package com.valreVel.providers;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valreVel.cloudPlayer.TestMedia;
import com.valreVel.db.MediaDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import unnamed.MediaDao;
import unnamed.QueryArgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The media provider (ngpmedia) answers the screens' queries, inserts, updates and deletes. */
@RunWith(RobolectricTestRunner.class)
public class NGMediaProviderTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestMedia.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        TestMedia.writeSamples();
        TestMedia.importLibrary(app);
    }

    /**
     * Returns values in cursor order, and an empty list when no row matches.
     */
    private List<String> column(Uri uri, String column, String selection, String order) {
        List<String> values = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, new String[]{column}, selection, null, order)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    /**
     * Uses only the first matching row; with no match get(0) throws IndexOutOfBoundsException, and
     * a non-numeric value throws NumberFormatException.
     */
    private long id(Uri uri, String column, String selection) {
        return Long.parseLong(column(uri, column, selection, null).get(0));
    }

    private static Uri uri(String path) {
        return Uri.parse(NGMediaStore.CONTENT_URI_PREFIX + path);
    }

    @Test
    public void answersEachUriFamily() {
        // Every id is read from the Media rows themselves, so each family URI below is addressed
        // with the ids the import assigned.
        long alpha = id(NGMediaStore.Media.contentUri, "_id", "Title='Alpha'");
        long gamma = id(NGMediaStore.Media.contentUri, "_id", "Title='Gamma'");
        long album = id(NGMediaStore.Media.contentUri, "AlbumId", "Title='Alpha'");
        long artist = id(NGMediaStore.Media.contentUri, "ArtistId", "Title='Alpha'");
        long genre = id(NGMediaStore.Media.contentUri, "GenreId", "Title='Gamma'");
        long composer = id(NGMediaStore.Media.contentUri, "ComposerId", "Title='Gamma'");
        long folder = id(NGMediaStore.Media.contentUri, "FolderId", "Title='Alpha'");

        assertEquals(List.of("Alpha"), column(NGMediaStore.Media.getItemUri(alpha), "Title", null, null));
        assertEquals(List.of("First Album"), column(NGMediaStore.Albums.getItemUri(album), "AlbumName", null, null));
        assertEquals(List.of("The Band"), column(NGMediaStore.Artists.getItemUri(artist), "Name", null, null));
        // Gamma's genre and its composer each lead to the album Second, so both sub-URIs return
        // that one album.
        assertEquals(List.of("Second"), column(uri("genres/" + genre + "/albums"), "AlbumName", null, null));
        assertEquals(List.of("Second"), column(uri("composers/" + composer + "/albums"), "AlbumName", null, null));
        assertEquals(List.of("First Album"), column(NGMediaStore.Folders.getItemUri(folder), "Name", null, null));
        // The local library is expected to be the only source, with Type 0.
        assertEquals(List.of("0"), column(uri("source"), "Type", null, null));

        // smart playlists: recently added, then most played and top rated after plays and a rating
        List<String> recent = column(NGMediaStore.Collection2.Members.getItemUri(-2), "Title", null, null);
        // The test does not rely on the order of recently added, so it sorts before comparing.
        Collections.sort(recent);
        assertEquals(List.of("Alpha", "Beta", "Gamma"), recent);
        ContentValues played = new ContentValues();
        played.put("PlayCount", 3);
        played.put("UserRating", 5);
        // Exactly one row changes; PlayCount 3 and UserRating 5 on Gamma make it the only member
        // of playlists -3 and -4.
        assertEquals(1, app.getContentResolver().update(NGMediaStore.Media.getItemUri(gamma), played, null, null));
        assertEquals(List.of("Gamma"), column(NGMediaStore.Collection2.Members.getItemUri(-3), "Title", null, null));
        assertEquals(List.of("Gamma"), column(NGMediaStore.Collection2.Members.getItemUri(-4), "Title", null, null));

        // a playlist: create with two songs (as the screens do), read its members in order, delete it
        assertEquals(2, MediaStoreHelper.createPlaylist(app, "Mine", new Object[]{gamma, alpha}));
        long playlist = id(NGMediaStore.Collection2.contentUri, "_id", "Name='Mine'");
        assertEquals(List.of("Gamma", "Alpha"), column(NGMediaStore.Collection2.Members.getItemUri(playlist), "Title", null, null));
        // Deleting through the collection URI removes the playlist row itself, so looking it up by
        // name then finds nothing.
        assertEquals(1, app.getContentResolver().delete(NGMediaStore.Collection2.getCollectionUri(playlist), null, null));
        assertEquals(List.of(), column(NGMediaStore.Collection2.contentUri, "_id", "Name='Mine'", null));

        // deleting a song's row
        assertEquals(1, app.getContentResolver().delete(NGMediaStore.Media.getItemUri(alpha), null, null));
        assertEquals(List.of(), column(NGMediaStore.Media.contentUri, "_id", "Title='Alpha'", null));
    }

    /** The songs list's filter words "codec:NAME" and "src:local|cloud", and plain text. */
    @Test
    public void songFiltersByCodecSourceAndText() throws Exception {
        // a song of a linked Dropbox account, as the cloud import adds it
        ContentValues source = new ContentValues();
        // A Dropbox source row is inserted first, so the song can carry its id in SourceId; that
        // source is what puts the song under src:cloud rather than src:local.
        source.put("Type", NGMediaStore.SourceType.Dropbox.getValue());
        Uri sourceUri = app.getContentResolver().insert(uri("source"), source);
        assertNotNull(sourceUri);
        ContentValues song = new ContentValues();
        song.put("Signature", "cloudy-signature");
        song.put("DateAdded", System.currentTimeMillis());
        song.put("SourceId", Long.parseLong(sourceUri.getLastPathSegment()));
        song.put("RemoteId", "id:cloudy");
        song.put("RemotePath", "/Music/cloudy.mp3");
        song.put("FileName", "cloudy.mp3");
        song.put("Type", NGMediaStore.MediaType.Audio.getValue());
        song.put("MimeType", "audio/mpeg");
        song.put("AudioCodec", NGMediaStore.AudioCodec.Mp3.getValue());
        song.put("Title", "Cloudy");
        song.put("SortTitle", "Cloudy");
        song.put("ArtistName", "Sky");
        song.put("AlbumName", "Clouds");
        song.putNull("GenreName");
        song.putNull("ComposerName");
        song.put("Size", 4000);
        assertNotNull(app.getContentResolver().insert(NGMediaStore.Media.contentUri, song));

        // All lists are sorted titles: mp3 matches Cloudy and Gamma, pcm_s16le matches Alpha and
        // Beta; an unknown src value adds no condition, giving all four; plain words must each
        // match, here artist The Band and title Beta, leaving only Beta.
        assertEquals(List.of("Cloudy", "Gamma"), titles("codec:mp3"));
        assertEquals(List.of("Alpha", "Beta"), titles("codec:pcm_s16le"));
        assertEquals(List.of("Alpha", "Beta", "Gamma"), titles("src:local"));
        assertEquals(List.of("Cloudy"), titles("src:cloud"));
        assertEquals(List.of("Alpha", "Beta", "Cloudy", "Gamma"), titles("src:usb")); // other sources: no condition
        assertEquals(List.of("Beta"), titles("band bet"));
    }

    /** Titles of the songs the songs list shows for the filter (MediaDao's songs query). */
    private List<String> titles(String filter) throws Exception {
        QueryArgs args = new QueryArgs();
        args.setFilter(filter);
        MediaDatabase db = MediaDatabase.getDatabase(app);
        // The DAO query runs on a new single-thread executor, and get blocks the test until the
        // ids are back.
        List<Long> ids = Executors.newSingleThreadExecutor().submit(
                () -> db.getRatingDao().listItems(MediaDao.QUERIES.buildMediaQuery(args, false, false))).get();
        List<String> titles = new ArrayList<>();
        // Each id is turned back into its title through the provider, and sorting makes the result
        // independent of the query's order.
        for (Long id : ids) titles.addAll(column(NGMediaStore.Media.getItemUri(id), "Title", null, null));
        Collections.sort(titles);
        return titles;
    }
}
