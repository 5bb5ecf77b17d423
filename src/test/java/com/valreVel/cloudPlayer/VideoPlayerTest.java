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

/** G1: a video of the library plays in the video player (play/pause, seek); a broken file shows its error. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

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
        ArtworkFiles.importAll(app);

        VideoPlayerActivity activity = open(app, idOf(app, clip));
        await(() -> activity.player != null && activity.player.getPlaybackState() == Player.STATE_READY);
        assertEquals(6000, activity.player.getDuration(), 50);
        assertTrue(activity.player.getPlayWhenReady());
        assertEquals(android.text.format.DateUtils.formatElapsedTime(6), ((TextView) activity.findViewById(R.id.time_total)).getText().toString());

        activity.findViewById(R.id.button_playpause).performClick();
        assertFalse(activity.player.getPlayWhenReady());
        activity.findViewById(R.id.button_playpause).performClick();
        assertTrue(activity.player.getPlayWhenReady());

        SeekBar seekBar = activity.findViewById(android.R.id.progress);
        activity.seekBarListener.onStartTrackingTouch(seekBar);
        activity.seekBarListener.onProgressChanged(seekBar, 500, true);
        activity.seekBarListener.onStopTrackingTouch(seekBar);
        assertEquals(3000, activity.player.getCurrentPosition(), 100);

        VideoPlayerActivity failing = open(app, idOf(app, broken));
        await(() -> failing.getSupportFragmentManager().findFragmentByTag("ErrorDialog") != null);
        DialogFragment dialog = (DialogFragment) failing.getSupportFragmentManager().findFragmentByTag("ErrorDialog");
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.error_playback_unknown), message.getText().toString());
    }
}
