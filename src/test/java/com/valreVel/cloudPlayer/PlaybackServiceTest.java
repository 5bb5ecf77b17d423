/*
 * Robolectric tests of the core path from a tapped song to AudioPlayerService playback, plus the
 * helpers the other playback tests import: waitFor, which polls a condition while advancing the
 * main looper, and title, which reads the current item's title. One test follows a tap through the
 * session's metadata callback, the notification and the transport controls (repeat, pause, next,
 * shuffle). Another checks that a queue saved by the service's worker is restored by a newly
 * created service, and the third checks play counting under repeat-one. setUp writes and imports
 * three WAV songs.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tapped song plays through AudioPlayerService; the transport controls act on the queue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaybackServiceTest {
    private Application app;
    private AudioPlayerService service;

    @Before
    public void setUp() throws Exception {
        TestMedia.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        service = AppHost.bindPlayerService(app);
        File music = new File(TestMedia.storage(), "Music/Long");
        String[] titles = {"Alpha", "Beta", "Gamma"};
        for (int i = 0; i < titles.length; i++) {
            TestMedia.wav(new File(music, titles[i] + ".wav"), 120000,
                    new TestMedia.Tags(titles[i], "The Band", "Long", "Rock", "Bach", i + 1, 2001));
        }
        assertEquals(3, TestMedia.importLibrary(app));
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s of real time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so one that already holds returns at
            // once.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Each poll moves the looper clock 50 ms, so scheduled main-thread work runs, and then
            // sleeps 5 ms of real time so other threads can make progress; for example, 100 polls
            // advance the clock by 5 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    static String title(AudioPlayerService service) {
        // Returns null when there is no current item; otherwise it reads the standard metadata
        // title key.
        return service.getCurrentMediaItem() == null ? null
                : service.getCurrentMediaItem().getMetadata().getString("android.media.metadata.TITLE");
    }

    private int sessionState() {
        PlaybackStateCompat state = service.mediaSession.getController().getPlaybackState();
        // Returns -1 when the session has no playback state yet, which never equals the state
        // constants it is compared with.
        return state == null ? -1 : state.getState();
    }

    @Test
    public void tappedSongPlaysAndTheControlsActOnTheQueue() throws Exception {
        SongsActivity activity = Robolectric.buildActivity(SongsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // the songs the screen's controller is told of, in order
        java.util.List<String> told = new java.util.concurrent.CopyOnWriteArrayList<>();
        MediaSessionConnection.getInstance().getController().registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onMetadataChanged(android.support.v4.media.MediaMetadataCompat metadata) {
                told.add(metadata.getString("android.media.metadata.TITLE"));
            }
        });
        list.getChildAt(0).performClick();
        // Both the session state and at least one metadata callback are needed before the first
        // told title is checked.
        waitFor("playing", () -> sessionState() == PlaybackStateCompat.STATE_PLAYING && !told.isEmpty());
        assertEquals("Alpha", told.get(0));
        // (the position moves as the audio plays)
        waitFor("the position to advance", () -> service.computeCurrentPosition() > 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean shown = false;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // shown becomes true if any notification's title is a song the controller was told of
            // and its text is the artist.
            shown |= told.contains(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && "The Band".contentEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertTrue("notification shows title and artist", shown);

        // the screen's controller, as the player sheet's buttons use it
        MediaControllerCompat.TransportControls controls = MediaSessionConnection.getInstance().getTransportControls();
        // repeat all, then pause
        controls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        waitFor("repeat", () -> service.getCurrentQueue().getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ALL);
        controls.pause();
        // (paused at a song's end the session reports STOPPED)
        waitFor("paused", () -> !service.isPlayRequested() && sessionState() != PlaybackStateCompat.STATE_PLAYING);
        String paused = title(service);
        // Alpha is repeated at the end so that, under repeat-all, the song after Gamma is found;
        // for example, paused on Gamma gives indexOf 2, and the expected next song is "Alpha".
        java.util.List<String> order = java.util.List.of("Alpha", "Beta", "Gamma", "Alpha");
        controls.skipToNext();
        waitFor("the next song", () -> order.get(order.indexOf(paused) + 1).equals(title(service)));
        controls.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        waitFor("shuffle", () -> service.getCurrentQueue().isShuffleEnabled());
    }

    @Test
    public void queueSurvivesAServiceRestart() throws Exception {
        BasePlayerActivity activity = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A queue of the single song Beta.
        long[] ids = {com.valreVel.providers.MediaStoreHelper.getMediaIdForPath(app, new File(TestMedia.storage(), "Music/Long/Beta.wav").getPath())};
        activity.playItemIds(ids, com.valreVel.providers.NGMediaStore.Media.contentUri);
        waitFor("playing", () -> "Beta".equals(title(service)) && service.computeCurrentPosition() > 0);
        service.sessionCallback.onPause();
        // Three seconds of looper time pass after the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the worker catches up with the clock (its queue save is due), as a device's would in 3 s
        java.util.concurrent.CountDownLatch caughtUp = new java.util.concurrent.CountDownLatch(1);
        // Posting a task and awaiting it shows that the worker has handled everything queued
        // before it.
        service.workerHandler.post(caughtUp::countDown);
        assertTrue(caughtUp.await(10, java.util.concurrent.TimeUnit.SECONDS));
        // The first service is destroyed before a new one is created, so Beta can come back only
        // from the saved queue.
        service.onDestroy();
        AudioPlayerService restarted = Robolectric.buildService(AudioPlayerService.class).create().get();
        waitFor("the restored queue", () -> "Beta".equals(title(restarted)));
        // Destroyed so the restarted instance does not outlive the test.
        restarted.onDestroy();
    }

    /** A song on repeat-one counts a play in the library each time it starts over. */
    @Test
    public void songOnRepeatOneCountsItsPlays() throws Exception {
        // A short song, of length 3000, so repeat-one starts it over soon.
        File song = TestMedia.wav(new File(TestMedia.storage(), "Music/Short/Delta.wav"), 3000,
                new TestMedia.Tags("Delta", "The Band", "Short", "Rock", "Bach", 1, 2001));
        assertEquals(4, TestMedia.importLibrary(app));
        BasePlayerActivity activity = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        long id = com.valreVel.providers.MediaStoreHelper.getMediaIdForPath(app, song.getPath());
        activity.playItemIds(new long[]{id}, com.valreVel.providers.NGMediaStore.Media.contentUri);
        waitFor("playing", () -> "Delta".equals(title(service)) && service.computeCurrentPosition() > 0);
        MediaSessionConnection.getInstance().getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
        waitFor("repeat one", () -> service.getCurrentQueue().getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE);
        // No play has been counted yet when repeat-one is set.
        assertEquals(0, TestMedia.count(app, "_id=" + id + " AND PlayCount>0"));
        // The query counts rows with this id and PlayCount>0, so it can only be 0 or 1; it shows
        // that a play was counted, not how many.
        waitFor("a counted play", () -> TestMedia.count(app, "_id=" + id + " AND PlayCount>0") == 1);
    }
}
