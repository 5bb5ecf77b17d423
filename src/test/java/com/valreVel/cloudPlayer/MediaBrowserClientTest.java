/*
 * A Robolectric test that binds the player service, imports sample media, then drives a
 * MediaBrowserCompat client through connecting, browsing the root and category nodes, searching,
 * and playing a search hit. The subscribe and search callbacks hand their results to keep, which
 * fills the two maps that the test thread polls through PlaybackServiceTest.waitFor. The steps
 * must run in order: an album can only be browsed after the album list has stored its media id in
 * ids, and playback uses the id stored by the search step.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A media browser client connects through the bound service, browses, searches and plays. */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserClientTest {
    /**
     * Titles in the order the service returned them, keyed by parent id or by "search". A key's
     * presence is the signal each wait polls for. Both maps are concurrent because browser
     * callbacks write them while the waiting test reads them.
     */
    private final Map<String, List<String>> titles = new ConcurrentHashMap<>();
    /**
     * Maps "key:title" to the media id. For example, "__BY_ALBUM__:" + ALBUM_1 gives that album's
     * id, which becomes the next parent to browse. When two items share a title under one key, the
     * later one wins.
     */
    private final Map<String, String> ids = new ConcurrentHashMap<>();

    @Before
    public void setUp() {
        TestMedia.forgetDatabase();
    }

    /**
     * Fills ids first and only then puts the title list, so a waiter that sees the titles key
     * already finds every id for that key. A null title is stored as the text "null".
     */
    private void keep(String key, List<MediaBrowserCompat.MediaItem> items) {
        List<String> names = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            names.add(String.valueOf(item.getDescription().getTitle()));
            ids.put(key + ":" + item.getDescription().getTitle(), item.getMediaId());
        }
        titles.put(key, names);
    }

    /**
     * The parent serves as both the subscription id and the map key. The wait returns as soon as
     * the key exists, so browsing a parent a second time would not wait for a fresh list.
     */
    private void browse(MediaBrowserCompat browser, String parent) throws InterruptedException {
        browser.subscribe(parent, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                keep(parent, children);
            }
        });
        PlaybackServiceTest.waitFor(parent, () -> titles.containsKey(parent));
    }

    @Test
    public void clientBrowsesSearchesAndPlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Bound first so the test can call the service's onGetRoot directly and can later read its
        // playing title.
        AudioPlayerService service = AppHost.bindPlayerService(app);
        TestMedia.writeSamples();
        TestMedia.importLibrary(app);
        // only the allowed callers get a root
        assertNull(service.onGetRoot("com.example.unknown", Process.myUid() + 1, null));

        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, AudioPlayerService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        // Connecting is asynchronous, so the next line waits for isConnected before the root can
        // be read.
        browser.connect();
        PlaybackServiceTest.waitFor("the connection", browser::isConnected);
        assertEquals("__ROOT__", browser.getRoot());
        browse(browser, "__ROOT__");
        // containsAll lets the root hold extra entries, and the message prints the whole list if
        // the check fails.
        assertTrue(titles.get("__ROOT__").toString(), titles.get("__ROOT__").containsAll(List.of("Albums", "Artists", "Playlists")));
        browse(browser, "__BY_ALBUM__");
        assertTrue(titles.get("__BY_ALBUM__").containsAll(List.of(TestMedia.ALBUM_1, TestMedia.ALBUM_2)));
        browse(browser, "__BY_ARTIST__");
        assertTrue(titles.get("__BY_ARTIST__").containsAll(List.of(TestMedia.ARTIST_1, TestMedia.ARTIST_2)));
        // Checks only that the playlists node answers; nothing is asserted on its children.
        browse(browser, "__BY_PLAYLIST__");
        browse(browser, ids.get("__BY_ALBUM__:" + TestMedia.ALBUM_1));
        // Compares an exact list, so the album's songs must come back in this order.
        assertEquals(List.of("Alpha", "Beta"), titles.get(ids.get("__BY_ALBUM__:" + TestMedia.ALBUM_1)));

        browser.search("Beta", new Bundle(), new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(String query, Bundle extras, List<MediaBrowserCompat.MediaItem> items) {
                keep("search", items);
            }
        });
        PlaybackServiceTest.waitFor("search results", () -> titles.containsKey("search"));
        assertTrue(titles.get("search").toString(), titles.get("search").contains("Beta"));

        MediaControllerCompat controller = new MediaControllerCompat(app, browser.getSessionToken());
        // Plays the id stored under "search:Beta", which came from the search result rather than
        // from browsing.
        controller.getTransportControls().playFromMediaId(ids.get("search:Beta"), null);
        // Waits until the service reports Beta and the controller's session state is PLAYING.
        PlaybackServiceTest.waitFor("Beta to play", () -> "Beta".equals(PlaybackServiceTest.title(service))
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        browser.disconnect();
    }
}
