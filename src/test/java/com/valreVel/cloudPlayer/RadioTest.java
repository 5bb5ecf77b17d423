/*
 * Robolectric tests of RadioActivity and RadioTimeHelper.RadioMediaDomain against
 * RadioStandInServer, whose base URL setUp stores as "RadioDirectoryUrl". They cover browsing,
 * searching, favourites across screen restarts, tapping a station to play it, resolving a
 * station's stream through its playlist, and the error page. The page, rows and click helpers all
 * read the current RadioListFragment's RecyclerView through each row's line1. click settles after
 * tapping, so the next page has loaded before a test reads it. Playback is observed through a
 * callback on the MediaSessionConnection singleton's controller.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.helpers.RadioTimeHelper;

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
import java.util.List;

import stubs.server.RadioStandInServer;
import unnamed.MediaItem;
import unnamed.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Radio against the radio directory stand-in: browse, search, favourites, tune, errors. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RadioTest {
    private Application app;
    private RadioStandInServer radio;
    private AudioPlayerService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = AppHost.bindPlayerService(app);
        radio = new RadioStandInServer();
        radio.addSamples();
        SettingsStore.putString(app, "RadioDirectoryUrl", radio.getBaseUrl());
    }

    @After
    public void tearDown() {
        radio.close();
    }

    /** Lets the loaders' background loads and the activity's delayed messages arrive. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * The cast throws if the main container holds any fragment other than a RadioListFragment.
     */
    static RadioListFragment page(RadioActivity activity) {
        return (RadioListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** The titles (line1) of the rows the current page shows. */
    static List<String> rows(RadioActivity activity) {
        // Only attached child views are inspected, so rows scrolled out of view are not listed.
        // Rows whose line1 is hidden are left out too.
        RecyclerView list = page(activity).recyclerView;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView line1 = list.getChildAt(i).findViewById(R.id.line1);
            if (line1.isShown()) {
                out.add(line1.getText().toString());
            }
        }
        return out;
    }

    /**
     * Matches the full title exactly and taps the first match. If no row matches, it fails and
     * lists the rows that are showing.
     */
    static void click(RadioActivity activity, String title) throws InterruptedException {
        RecyclerView list = page(activity).recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView line1 = list.getChildAt(i).findViewById(R.id.line1);
            if (title.contentEquals(line1.getText())) {
                list.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError(title + " not in " + rows(activity));
    }

    private RadioActivity open() throws InterruptedException {
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        settle();
        return activity;
    }

    @Test
    public void browseSearchAndFavourites() throws Exception {
        RadioActivity activity = open();
        // The root lists the directory's categories; its podcast link is left out.
        assertEquals(List.of("Music", "News"), rows(activity));

        click(activity, "Music");
        assertEquals("Music", activity.getTitle().toString());
        // The "STATIONS" heading counts as a row because it shows a line1.
        assertEquals(List.of("STATIONS", "Jazz FM", "Rock Radio"), rows(activity));

        // Calls the search listener directly instead of typing into a search view.
        activity.onQueryTextChange("news");
        settle();
        assertEquals(List.of("City News"), rows(activity));

        // A heart on a station keeps it in the favourites, which the root then lists first,
        // also after a restart of the screen.
        assertTrue(new RadioTimeHelper.RadioMediaDomain(app).toggleFavorite("s1002", RatingCompat.newHeartRating(true)));
        // A fresh screen shows that the favourite outlives the activity that displayed it.
        activity = open();
        assertEquals(List.of("Favorites", "Music", "News"), rows(activity));
        click(activity, "Favorites");
        assertEquals(List.of("Rock Radio"), rows(activity));
        new RadioTimeHelper.RadioMediaDomain(app).toggleFavorite("s1002", RatingCompat.newHeartRating(false));
        // Once the heart is removed, the Favorites entry no longer appears on the root.
        assertEquals(List.of("Music", "News"), rows(open()));
    }

    /** A tapped station plays through the player, which shows its name. */
    @Test
    public void tappedStationPlaysThroughThePlayer() throws Exception {
        SettingsUtils.setDownloadArtwork(app, true); // data use consented
        RadioActivity activity = open();
        click(activity, "Music");
        // the states the screen's controller is told of
        List<Integer> states = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Registered before the tap so the PLAYING state cannot be missed; the list is
        // copy-on-write because the callback may run on another thread.
        MediaSessionConnection.getInstance().getController().registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state.getState());
            }
        });
        click(activity, "Jazz FM");
        // the station's stream, found through Tune and its .pls, plays
        PlaybackServiceTest.waitFor("the station playing", () -> states.contains(PlaybackStateCompat.STATE_PLAYING));
        // The server's request log shows the stream itself was fetched, not just the playlist.
        assertTrue(radio.requests.contains("/stream/s1001.wav"));
        assertEquals("101.1 | Jazz FM", PlaybackServiceTest.title(service));
        // Settles so the now-playing bar catches up with the service before its title is read.
        settle();
        assertEquals("101.1 | Jazz FM", ((TextView) activity.findViewById(R.id.npbar_title)).getText().toString());
    }

    @Test
    public void tuneFollowsThePlaylistToTheStream() {
        // Builds the item straight from the directory, without any screen.
        MediaItem item = new RadioTimeHelper.RadioMediaDomain(app).getItem("s1001");
        assertEquals("101.1 | Jazz FM", item.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Smooth jazz all day", item.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // Tune.ashx answers the .pls address, whose File1 is the stream.
        Pair<android.net.Uri, Object> stream = item.resolveRemoteUri();
        // The resolved address is File1 of the .pls that Tune returned.
        assertEquals(radio.getBaseUrl() + "/stream/s1001.wav", stream.first.toString());
        // An unknown station gives no item.
        assertEquals(null, new RadioTimeHelper.RadioMediaDomain(app).getItem("s9999"));
    }

    @Test
    public void unreachableDirectoryShowsTheError() throws Exception {
        radio.directoryDown = true;
        RadioActivity activity = open();
        TextView error = page(activity).errorView;
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.network_error), error.getText().toString());
        // The error page shows no station or category rows alongside the message.
        assertTrue(rows(activity).isEmpty());
    }
}
