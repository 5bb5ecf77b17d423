/*
 * Robolectric tests of optional playback features reached from the player UI: the speed and
 * skip-silence buttons, the sleep timer in the now-playing sheet's menu, gapless preloading of the
 * next song, and the loudness-normalisation setting. Three of the four tests try a feature first
 * without paid access and then after TestPaid.setPaid. The tests assert both what the UI shows (an
 * upgrade or permission dialog, a switch state) and the resulting state of the player or sound
 * processor. setUp writes and imports two Audiobook-genre WAVs. playFirstSong starts the first one
 * with repeat-all, and the static helpers idle, dialog and pickPlayerMenu drive the fragment
 * dialogs. Intents the system would deliver, such as a fired alarm or a notification tap, are fed
 * into onStartCommand by hand through serviceStart.
 */
package com.valreVel.cloudPlayer;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;

import androidx.preference.TwoStatePreference;

import com.valreVel.media.SuperSoundProcessor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import static com.valreVel.cloudPlayer.PlaybackServiceTest.title;
import static com.valreVel.cloudPlayer.PlaybackServiceTest.waitFor;
import static com.valreVel.cloudPlayer.SettingsPrefsTest.clickPositive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback speed, skip silence and the sleep timer from the player sheet; gapless preloading; loudness normalisation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaybackOptionsTest {
    private Application app;
    private AudioPlayerService service;

    @Before
    public void setUp() throws Exception {
        TestMedia.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        service = AppHost.bindPlayerService(app);
        File music = new File(TestMedia.storage(), "Music/Long");
        String[] titles = {"Alpha", "Beta"};
        // spoken word: the player skips silence only in audiobooks and podcasts
        for (int i = 0; i < titles.length; i++) {
            // The gapless test seeks to 39500, just before the end of this 40000 length.
            TestMedia.wav(new File(music, titles[i] + ".wav"), 40000,
                    new TestMedia.Tags(titles[i], "The Reader", "Long", "Audiobook", "Bach", i + 1, 2001));
        }
        // Exactly the two songs written here must be imported.
        assertEquals(2, TestMedia.importLibrary(app));
    }

    static void idle() {
        // Runs the main-looper tasks that are already due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the songs screen and plays the first song with the queue repeating; pause: then pauses (the sandbox plays faster than real time). */
    private SongsActivity playFirstSong(boolean pause) throws Exception {
        SongsActivity activity = Robolectric.buildActivity(SongsActivity.class).setup().get();
        idle();
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        waitFor("a queue", () -> service.getCurrentQueue() != null);
        MediaControllerCompat.TransportControls controls = MediaSessionConnection.getInstance().getTransportControls();
        controls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        // Repeat-all is confirmed on the queue before any pause, so it is in effect for the rest
        // of the test.
        waitFor("repeat", () -> service.getCurrentQueue().getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ALL);
        if (pause) controls.pause();
        // isPlayRequested() != pause waits for "not requested" when pausing and "requested"
        // otherwise, and in either case for the player to exist.
        waitFor("the player", () -> service.player != null && service.isPlayRequested() != pause);
        return activity;
    }

    static DialogFragment dialog(SongsActivity activity, String tag) {
        idle();
        // Returns null when no fragment with that tag is shown; the tests check that with
        // assertNotNull.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps an entry of the now-playing sheet's grid menu (npbar_more). */
    static void pickPlayerMenu(BasePlayerActivity activity, int titleId) {
        activity.findViewById(R.id.npbar_more).performClick();
        idle();
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayerMenu");
        RecyclerView items = menu.getDialog().findViewById(R.id.recycler_view);
        // Measures and lays out the list by hand at 1000 x 4000, so its rows exist as children
        // that the loop below can search.
        items.measure(0, 0);
        items.layout(0, 0, 1000, 4000);
        String wanted = activity.getString(titleId);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            TextView text = row.findViewById(R.id.title);
            // Rows are matched by the text of their title view; a row without one is skipped.
            if (text != null && wanted.contentEquals(text.getText())) {
                row.performClick();
                idle();
                return;
            }
        }
        // Fails the test, naming the entry that was not found.
        throw new AssertionError("no menu entry " + wanted);
    }

    @Test
    public void speedAndSkipSilenceFromThePlayerSheet() throws Exception {
        SongsActivity activity = playFirstSong(true);
        // without access: the upgrade prompts show and nothing changes
        activity.findViewById(R.id.button_skipsilence).performClick();
        assertNotNull(dialog(activity, "SkipSilenceUpgradeDialog"));
        // Both the live player and the saved setting must still be off.
        assertFalse(service.player.getSkipSilenceEnabled() || SettingsUtils.isSkipSilence(app));

        // Once access is granted, the speed button opens PlaybackSpeedDialog directly instead of a
        // prompt.
        TestPaid.setPaid(app);
        activity.findViewById(R.id.button_speed).performClick();
        SeekBar bar = dialog(activity, "PlaybackSpeedDialog").getDialog().findViewById(R.id.seekbar);
        // the user drags the bar to 1.5x
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10, true);
        waitFor("speed 1.5", () -> service.player.getPlaybackParameters().speed == 1.5f);

        // The same button tapped again with access must enable skip silence on the player and save
        // it in the settings.
        activity.findViewById(R.id.button_skipsilence).performClick();
        waitFor("skip silence", () -> service.player.getSkipSilenceEnabled());
        assertTrue(SettingsUtils.isSkipSilence(app));
    }

    /** The service start with the action (as the system delivers a PendingIntent). */
    private Intent serviceStart(String action) {
        // Consumes recorded starts until one has the action; earlier non-matching starts are
        // discarded, and it fails if none matches.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(started.getAction())) return started;
        }
        throw new AssertionError("no start with " + action);
    }

    private void setTimer(SongsActivity activity, int minutes) {
        pickPlayerMenu(activity, R.string.sleep_timer);
        DialogFragment timer = dialog(activity, "SleepTimerDialog");
        ((NumberPicker) timer.getDialog().findViewById(R.id.number_picker)).setValue(minutes);
        clickPositive(activity, "SleepTimerDialog");
    }

    @Test
    public void sleepTimerPausesWhenItFires() throws Exception {
        TestPaid.setPaid(app);
        SongsActivity activity = playFirstSong(false);
        // without the exact-alarm permission the screen asks for it first
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        pickPlayerMenu(activity, R.string.sleep_timer);
        assertNotNull(dialog(activity, "AlarmPermissionDialog"));
        // Exact alarms are allowed again, so the next menu picks open SleepTimerDialog.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // a timer cancelled from its notification never fires
        setTimer(activity, 5);
        // Setting the timer schedules an alarm and posts the timer notification, checked just
        // below.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Sending the notification's content intent only records a service start; it is replayed
        // by hand with start id 2.
        shadowOf(nm).getNotification(23821984).contentIntent.send();
        service.onStartCommand(serviceStart("com.valreVel.player.cancel_sleep_timer"), 0, 2);
        // Cancelling has to remove both the scheduled alarm and the notification.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertNull(shadowOf(nm).getNotification(23821984));

        setTimer(activity, 5);
        assertNotNull(shadowOf(nm).getNotification(23821984));
        assertTrue(service.isPlayRequested());
        // five minutes on, the alarm starts the service with the timer's action (as the system would)
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Advances the looper clock five minutes, after which the alarm's trigger time must have
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(alarm.triggerAtTime <= android.os.SystemClock.elapsedRealtime());
        // Firing the alarm records its service start, which is replayed with start id 3.
        shadowOf(alarms).fireAlarm(alarm);
        service.onStartCommand(serviceStart("com.valreVel.player.sleep_timer_expired"), 0, 3);
        waitFor("paused", () -> !service.isPlayRequested());
        // Once the timer has fired, its notification is removed as well as playback being paused.
        assertNull(shadowOf(nm).getNotification(23821984));
    }

    /** Notes the most sources the player has held; always true. */
    private boolean hold(int[] held) {
        // Keeps the largest concatenatingSource size seen so far in held[0]; a null source is
        // skipped.
        if (service.concatenatingSource != null) held[0] = Math.max(held[0], service.concatenatingSource.getSize());
        return true;
    }

    @Test
    public void gaplessPreloadsTheNextSongOnlyWithAccess() throws Exception {
        SongsActivity activity = Robolectric.buildActivity(SongsActivity.class).setup().get();
        idle();
        View first = ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0);
        // with under 45 s of the song left the preload is due at once; a second in, a seek to its end
        first.performClick();
        int[] held = {0};
        // hold runs on every poll of the condition, so the size is sampled all through playback
        // and the seek.
        waitFor("a second of the song", () -> hold(held) && service.computeCurrentPosition() > 1000);
        service.sessionCallback.onSeekTo(39500);
        waitFor("the second song", () -> hold(held) && "Beta".equals(title(service)));
        // Without access the source never held more than one song, so nothing was preloaded.
        assertEquals(1, held[0]);

        TestPaid.setPaid(app);
        // Tapping the first row again restarts Alpha, this time with access.
        first.performClick();
        // With access the source holds two songs, the current one and the preloaded next one.
        waitFor("the next song preloaded", () -> "Alpha".equals(title(service)) && service.concatenatingSource.getSize() == 2);
        service.sessionCallback.onSeekTo(39500);
        // the player goes on into the preloaded song
        waitFor("the second song", () -> "Beta".equals(title(service)) && service.computeCurrentPosition() > 0);
    }

    /** The settings of the sound processor that the service's player feeds its audio through. */
    static JSONObject soundEffect(AudioPlayerService service) throws Exception {
        // config is a private field of SuperSoundProcessor, so it is read through reflection.
        Field config = SuperSoundProcessor.class.getDeclaredField("config");
        config.setAccessible(true);
        // Holds the soundProcessors list's monitor while reading its first processor.
        synchronized (service.soundProcessors) {
            // The config is turned into JSON so the tests can read single values by key.
            return new JSONObject(((SuperSoundProcessor.Config) config.get(service.soundProcessors.get(0))).toJson());
        }
    }

    @Test
    public void loudnessNormalisationBehindItsGate() throws Exception {
        playFirstSong(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // Finds the switch by its preference key in the settings fragment.
        TwoStatePreference loudness = SettingsPrefsTest.fragment(settings).findPreference("loudness_norm");
        // unpaid: the purchase starts (billing answers unpaid) and the switch stays off
        loudness.performClick();
        idle();
        assertFalse(loudness.isChecked());
        // While the switch is off, the processor's loudness target stays 0.0.
        assertEquals(0.0, soundEffect(service).getDouble("loudnessTarget"), 0.0);

        TestPaid.setPaid(app);
        loudness.performClick();
        idle();
        assertTrue(loudness.isChecked());
        // Once the switch is on, the target becomes -16.0.
        assertEquals(-16.0, soundEffect(service).getDouble("loudnessTarget"), 0.0);
    }
}
