package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import stubs.server.PodcastStandInServer;
import unnamed.QueryIds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Episodes: a subscribed podcast's episodes are listed, one streams, resumes where it stopped, is rated. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PodcastEpisodesTest {
    private Application app;
    private AudioPlayerService service;
    private PodcastStandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = AppHost.bindPlayerService(app);
        server = new PodcastStandInServer();
        server.addSamples();
        // the user allows streaming over the (sandbox's) mobile network
        SettingsUtils.setDownloadArtwork(app, true);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private long episode(long podcastId, String title) {
        return QueryIds.queryLong(app, NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId), "_id", "Title=?",
                new String[]{title}, null, -1);
    }

    private long stored(long episodeId, String column) {
        return QueryIds.queryLong(app, NGPodcastStore.Episodes.getEpisodeUri(episodeId), column, null, null, null, -1);
    }

    @Test
    public void listPlayResumeAndRate() throws Exception {
        // an episode long enough to be bookmarked (the user's threshold: 1 minute)
        server.addEpisode("jazz", "Long talk", "An interview.", System.currentTimeMillis(), 70);
        SettingsUtils.setBookmarkThreshold(app, 1);
        long podcastId = PodcastUpdateService.subscribeUrl(app, server.getFeedUrl("jazz"), true);
        // The podcast is opened from My Podcasts.
        PodcastsActivity podcasts = Robolectric.buildActivity(PodcastsActivity.class).setup().get();
        PodcastDirectoryTest.settle();
        DownloadsTest.row(podcasts, "Jazz Hour").performClick();
        Intent intent = shadowOf(podcasts).getNextStartedActivity();
        assertEquals(podcastId, intent.getLongExtra("PodcastId", -1));
        PodcastEpisodesActivity activity = Robolectric.buildActivity(PodcastEpisodesActivity.class, intent).setup().get();
        PodcastDirectoryTest.settle();

        // The episodes are listed, newest first.
        List<String> titles = new ArrayList<>();
        List<View> rows = PodcastDirectoryTest.rows(activity, titles);
        assertEquals(List.of("Long talk", "Big bands", "Blue notes"), titles);

        // A tapped episode streams from the feed's server, starting where it was left (30 s).
        List<PlaybackStateCompat> states = new CopyOnWriteArrayList<>();
        MediaSessionConnection.getInstance().getController().registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state);
            }
        });
        long talk = episode(podcastId, "Long talk");
        QueryIds.updateLong(app, NGPodcastStore.Episodes.getEpisodeUri(talk), "LastPlayPosition", null, null, 30000);
        rows.get(0).performClick();
        PlaybackServiceTest.waitFor("playing", () -> "Long talk".equals(PlaybackServiceTest.title(service))
                && states.stream().anyMatch(s -> s.getState() == PlaybackStateCompat.STATE_PLAYING));
        assertEquals(states.toString(), 30000, states.get(0).getPosition());
        assertTrue(server.requests.contains("GET /files/jazz/2.wav"));

        // Paused: the position reached is stored (from 30 s on).
        MediaControllerCompat.TransportControls controls = MediaSessionConnection.getInstance().getTransportControls();
        controls.pause();
        PlaybackServiceTest.waitFor("position stored", () -> stored(talk, "FurthestPlayPosition") >= 30000);
        assertTrue(stored(talk, "LastPlayPosition") >= 30000);

        // Rated 4 stars from the player: stored with the episode and carried by the playing item.
        controls.setRating(RatingCompat.newStarRating(5, 4));
        PlaybackServiceTest.waitFor("rated", () -> stored(talk, "Rating") == 4);
        PlaybackServiceTest.waitFor("rating shown", () -> service.getCurrentMediaItem().getMetadata()
                .getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING).getStarRating() == 4f);

        // With the player sheet showing, My Podcasts opens the podcast again (the sheet travels with it).
        PodcastDirectoryTest.settle();
        assertTrue(podcasts.isBottomSheetVisible());
        DownloadsTest.row(podcasts, "Jazz Hour").performClick();
        assertEquals(podcastId, shadowOf(podcasts).getNextStartedActivity().getLongExtra("PodcastId", -1));
    }

    @Test
    public void pauseWhileBufferingStoresThePosition() throws Exception {
        server.addEpisode("jazz", "Long talk", "An interview.", System.currentTimeMillis(), 70);
        long podcastId = PodcastUpdateService.subscribeUrl(app, server.getFeedUrl("jazz"), true);
        Intent intent = new Intent(app, PodcastEpisodesActivity.class).putExtra("PodcastId", podcastId);
        PodcastEpisodesActivity activity = Robolectric.buildActivity(PodcastEpisodesActivity.class, intent).setup().get();
        PodcastDirectoryTest.settle();
        List<View> rows = PodcastDirectoryTest.rows(activity, new ArrayList<>());
        // The file stops after its first half (35 s), so the stream plays and then buffers.
        server.holdFiles = new CountDownLatch(1);
        rows.get(0).performClick();
        PlaybackServiceTest.waitFor("buffering", () -> service.computeCurrentPosition() > 30000
                && service.playState == AudioPlayerService.PlayState.Buffering);

        // The mini player's button (showing pause) pauses; the position reached is stored.
        activity.findViewById(R.id.npbar_play_pause).performClick();
        long talk = episode(podcastId, "Long talk");
        PlaybackServiceTest.waitFor("position stored", () -> stored(talk, "LastPlayPosition") > 30000);
    }
}
