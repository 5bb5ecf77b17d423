/*
 * Drives VideoPlayerActivity under Robolectric against files imported into the library's media
 * provider. Each test writes clips into the music directory and imports them. It then finds each
 * clip's row id by local path with idOf and opens the player with that item URI through open. The
 * first test checks readiness, duration, play/pause, seeking through the seek bar listener and the
 * error dialog for an unplayable file. The second pauses and seeks, destroys the activity, and
 * checks that a new activity starts at the stored position.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.media3.common.Player;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static com.valreVel.cloudPlayer.MetadataEditorTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A video of the library plays in the video player (play/pause, seek); a broken file shows its error; a reopened video resumes. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * Finds the provider row whose LocalPath equals the file's path and returns its _id; the
     * assertion fails the test when the import added no row for the file.
     */
    static long idOf(Application app, File file) {
        try (Cursor c = app.getContentResolver().query(NGMediaStore.Media.contentUri, new String[]{"_id"},
                "LocalPath=?", new String[]{file.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    static VideoPlayerActivity open(Application app, long id) {
        // what VideosFragment's openVideoPlayer sends
        Intent intent = new Intent(app, VideoPlayerActivity.class).setData(NGMediaStore.Media.getItemUri(id));
        // setup() runs create, start and resume, so the activity is on screen when returned, but
        // its player may still be null, which is why callers wait for it.
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void videoPlaysPausesSeeksAndShowsErrors() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.bindArtworkService(app);
        File dir = ArtworkFiles.musicDir(app);
        // a 6 s clip whose only track is PCM audio (no video decoder exists under Robolectric)
        File clip = ArtworkFiles.wav(dir, "clip.mp4", 6);
        File broken = new File(dir, "broken.mp4");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        }
        // The import runs after both files exist, so both the clip and the broken file get library
        // rows that idOf can find.
        ArtworkFiles.importAll(app);

        VideoPlayerActivity activity = open(app, idOf(app, clip));
        await(() -> activity.player != null && activity.player.getPlaybackState() == Player.STATE_READY);
        // The duration must come out near 6 s (6000 ms within 50), and playWhenReady is already
        // set when the player first becomes ready.
        assertEquals(6000, activity.player.getDuration(), 50);
        assertTrue(activity.player.getPlayWhenReady());
        assertEquals(android.text.format.DateUtils.formatElapsedTime(6), ((TextView) activity.findViewById(R.id.time_total)).getText().toString());

        // Two clicks turn playWhenReady off and then on again, so the button is shown to toggle
        // rather than only pause.
        activity.findViewById(R.id.button_playpause).performClick();
        assertFalse(activity.player.getPlayWhenReady());
        activity.findViewById(R.id.button_playpause).performClick();
        assertTrue(activity.player.getPlayWhenReady());

        SeekBar seekBar = activity.findViewById(android.R.id.progress);
        // The listener is driven in the start, change, stop order of a user's drag; progress 500
        // is expected to land at half of the 6000 ms clip, 3000 ms, within 100 ms.
        activity.seekBarListener.onStartTrackingTouch(seekBar);
        activity.seekBarListener.onProgressChanged(seekBar, 500, true);
        activity.seekBarListener.onStopTrackingTouch(seekBar);
        assertEquals(3000, activity.player.getCurrentPosition(), 100);

        // The broken file opens by id like any video, and its failure must surface as the dialog
        // tagged ErrorDialog with the unknown-playback message.
        VideoPlayerActivity failing = open(app, idOf(app, broken));
        await(() -> failing.getSupportFragmentManager().findFragmentByTag("ErrorDialog") != null);
        DialogFragment dialog = (DialogFragment) failing.getSupportFragmentManager().findFragmentByTag("ErrorDialog");
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.error_playback_unknown), message.getText().toString());
    }

    @Test
    public void reopenedVideoResumesWhereItStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.bindArtworkService(app);
        // over a minute long: the player keeps its position
        File clip = ArtworkFiles.wav(ArtworkFiles.musicDir(app), "long.mp4", 90);
        // The shadow retriever only returns metadata added for a path, so the 90000 ms duration is
        // registered before the import records the row.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "90000");
        ArtworkFiles.importAll(app);
        long id = idOf(app, clip);

        Intent intent = new Intent(app, VideoPlayerActivity.class).setData(NGMediaStore.Media.getItemUri(id));
        org.robolectric.android.controller.ActivityController<VideoPlayerActivity> first = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        await(() -> first.get().player != null && first.get().player.getPlaybackState() != Player.STATE_IDLE);
        first.get().findViewById(R.id.button_playpause).performClick(); // pause
        first.get().player.seekTo(30000);
        first.pause().stop().destroy(); // leaving the player stores the position (on the worker thread, before the next open reads it)

        // the worker opens the file only after the screen is up; then one main-thread task at a
        // time until the player exists, so the test listens before it is ready
        java.util.concurrent.CountDownLatch opened = new java.util.concurrent.CountDownLatch(1);
        // Blocks the worker thread on the latch, so the file open queued by the next activity
        // cannot run until the test releases it after open returns.
        BaseActivity.workerHandler.post(() -> {
            try {
                opened.await();
            } catch (InterruptedException ignored) {
            }
        });
        VideoPlayerActivity again = open(app, id);
        opened.countDown();
        // Runs the main looper one task at a time for at most 500 rounds, sleeping 10 ms when
        // idle, and stops as soon as the player exists so its position is read before playback
        // moves it.
        for (int i = 0; i < 500 && again.player == null; i++) {
            if (!shadowOf(android.os.Looper.getMainLooper()).isIdle()) shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            else Thread.sleep(10);
        }
        // read at once, before the clip plays on
        long[] startedAt = {again.player.getCurrentPosition()};
        await(() -> again.snackbar != null); // "playback position restored"
        // The restored start must lie within 500 ms of the 30000 ms seek; waiting for the snackbar
        // only shows that the restore was announced.
        assertEquals(30000, startedAt[0], 500);
    }
}
