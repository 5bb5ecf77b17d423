/*
 * Robolectric tests that drive AudioPlayerService from outside, the way the platform would: taps
 * on the playback notification's actions, media-button broadcasts to MediaButtonReceiver,
 * audio-focus callbacks, headset unplug and plug, and Bluetooth A2DP connection broadcasts. Each
 * test starts from setUp, which imports three WAV songs, binds the service and starts them playing
 * with the queue repeating. Robolectric only records service starts and does not run them, so
 * runStarts replays each recorded start of AudioPlayerService into onStartCommand; tap and key
 * call it after sending their intent. Waiting uses PlaybackServiceTest.waitFor, which advances the
 * main looper in 50 ms steps until a condition holds or 20 s pass.
 */
package com.valreVel.cloudPlayer;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import static com.valreVel.cloudPlayer.PlaybackServiceTest.title;
import static com.valreVel.cloudPlayer.PlaybackServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notification buttons, media buttons, headset/Bluetooth events and audio focus act on playback as set. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaybackControlsTest {
    /**
     * Song titles in track order; each becomes Music/Long/<title>.wav, and setUp expects exactly
     * this many songs to be imported.
     */
    private static final String[] TITLES = {"Alpha", "Beta", "Gamma"};
    private Application app;
    private AudioPlayerService service;
    /**
     * Incremented before each replayed start, so onStartCommand gets a new start id each time,
     * beginning at 1.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        TestMedia.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        service = AppHost.bindPlayerService(app);
        File music = new File(TestMedia.storage(), "Music/Long");
        for (int i = 0; i < TITLES.length; i++) {
            // Each song gets its own title and track number i + 1 (Alpha 1, Beta 2, Gamma 3); the
            // other tags are the same for all three.
            TestMedia.wav(new File(music, TITLES[i] + ".wav"), 300000,
                    new TestMedia.Tags(TITLES[i], "The Band", "Long", "Rock", "Bach", i + 1, 2001));
        }
        // importLibrary returns the number of songs imported; anything other than 3 fails before
        // any playback starts.
        assertEquals(3, TestMedia.importLibrary(app));
        // playItemIds belongs to BasePlayerActivity, so an activity is built, and the looper is
        // idled to let its setup finish.
        BasePlayerActivity activity = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Resolves each written path to its library id so the queue plays in TITLES order.
        long[] ids = new long[TITLES.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = MediaStoreHelper.getMediaIdForPath(app, new File(music, TITLES[i] + ".wav").getPath());
        }
        // 2 is PlaybackStateCompat.REPEAT_MODE_ALL; with the queue repeating, Next and the
        // next-track key still have a following song even from Gamma, so the title checks in the
        // tests cannot stall at the end of the queue.
        MediaSessionConnection.getInstance().getTransportControls().setRepeatMode(2);
        activity.playItemIds(ids, NGMediaStore.Media.contentUri);
        // Waits for real playback (play requested, a current title and a position past zero), so
        // later position comparisons start from a moving clock.
        waitFor("playing", () -> service.isPlayRequested() && title(service) != null && service.computeCurrentPosition() > 0);
        // Drops the service starts made while playback was starting, so runStarts later replays
        // only those caused by the test's own taps and keys.
        shadowOf(app).clearStartedServices();
    }

    /** Runs the start requests sent to AudioPlayerService (PendingIntents, MediaButtonReceiver) as the platform would. */
    private void runStarts() {
        // Idling first runs the main-thread work that delivers the sent intents, so their service
        // starts are recorded before the queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every recorded start; starts aimed at any other component are consumed and
        // discarded.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && AudioPlayerService.class.getName().equals(i.getComponent().getClassName())) {
                service.onStartCommand(i, 0, ++startId);
            }
        }
        // Idles again so the work that onStartCommand posts to the main looper runs before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the playback notification as the first posted one that has action buttons; returns
     * null when none is shown.
     */
    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.actions != null && n.actions.length > 0) return n;
        }
        return null;
    }

    private PendingIntent action(String title) {
        Notification n = notification();
        // With no notification the loop runs over an empty array, so the lookup returns null
        // instead of throwing, and tap's waitFor keeps retrying.
        for (Notification.Action a : n == null ? new Notification.Action[0] : n.actions) {
            // Action titles are CharSequences, hence contentEquals rather than equals.
            if (title.contentEquals(a.title)) return a.actionIntent;
        }
        return null;
    }

    /** Taps a button of the playback notification (it is rebuilt on the worker thread after each change). */
    private void tap(String title) throws Exception {
        waitFor("the notification's " + title + " button", () -> action(title) != null);
        // Looks the action up again after the wait, because the notification may have been rebuilt
        // in between.
        action(title).send();
        runStarts();
    }

    private void key(int code) {
        // Builds the intent the platform delivers for a key press: ACTION_MEDIA_BUTTON aimed
        // explicitly at MediaButtonReceiver, carrying a key-down KeyEvent only, with no matching
        // key-up.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MediaButtonReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        app.sendBroadcast(button);
        // The receiver passes the key on by starting the service, and runStarts replays that
        // start.
        runStarts();
    }

    @Test
    public void notificationAndMediaButtonsControlPlayback() throws Exception {
        // closing the notification (its delete intent) pauses and removes it
        waitFor("the notification", () -> notification() != null);
        // The delete intent is what the platform sends when the notification is dismissed; like
        // the buttons, it reaches the service only through runStarts.
        notification().deleteIntent.send();
        runStarts();
        waitFor("closed", () -> !service.isPlayRequested() && notification() == null);
        // media keys come as the platform sends them to the session's media-button receiver
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        waitFor("playing by the media key", () -> service.isPlayRequested());
        // Read after play resumes, so the Next check compares against the song that is actually
        // playing.
        String first = title(service);
        tap("Next");
        waitFor("the next song", () -> !first.equals(title(service)));
        // Taken on the new song, so the Previous check passes either by returning to first or by
        // restarting this song nearer its start.
        long position = service.computeCurrentPosition();
        tap("Previous");
        // (previous restarts a song past its first seconds, else goes back one)
        waitFor("previous", () -> first.equals(title(service)) || service.computeCurrentPosition() < position);
        // Pause is tapped only once playState is Playing again; tap then waits for the button
        // itself.
        waitFor("playing", () -> service.playState == AudioPlayerService.PlayState.Playing);
        tap("Pause");
        waitFor("paused", () -> !service.isPlayRequested());
        // From a paused state the headset hook has to resume playback.
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        waitFor("playing by the headset button", () -> service.isPlayRequested());
        String then = title(service);
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitFor("the next song by the media key", () -> !then.equals(title(service)));
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        waitFor("paused by the media key", () -> !service.isPlayRequested());
    }

    @Test
    public void focusHeadsetAndBluetoothActAsSet() throws Exception {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener is taken from the service's last focus request as recorded by the shadow
        // AudioManager, so calling it directly stands for the system's focus callbacks.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        // another app's short sound: ducked, then back to full volume
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking halves the player volume, within a tolerance of 0.01.
        assertEquals(0.5f, service.player.getVolume(), 0.01f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, service.player.getVolume(), 0.01f);
        // a call: paused, resumed after it
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitFor("paused by a transient loss", () -> !service.isPlayRequested());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor("resumed on gain", () -> service.isPlayRequested());
        // neither when the settings say to ignore them
        SettingsUtils.setRespectAudioDucking(app, false);
        SettingsUtils.setRespectAudioFocus(app, false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A single idle lets any posted handling run before the assertions that nothing changed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, service.player.getVolume(), 0.01f);
        assertTrue("a transient loss is ignored when not respected", service.isPlayRequested());

        // unplugging the headset pauses; plugging it in plays only with headset autoplay on
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor("paused by unplug", () -> !service.isPlayRequested());
        // A state extra of 1 on ACTION_HEADSET_PLUG means the headset was plugged in.
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1);
        app.sendBroadcast(plug);
        // A fixed second of idling is used instead of waitFor, since the check is that playback
        // does not start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("headset autoplay is off by default", service.isPlayRequested());
        SettingsUtils.setHeadsetAutoplay(app, true);
        // The same plug intent is sent again, now with headset autoplay turned on.
        app.sendBroadcast(plug);
        waitFor("playing on plug", () -> service.isPlayRequested());

        // a Bluetooth audio device connecting plays only with Bluetooth autoplay on, and not during a call
        service.sessionCallback.onPause();
        waitFor("paused", () -> !service.isPlayRequested());
        Intent a2dp = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        // Grants the phone-state and Bluetooth-connect permissions before the first connect
        // broadcast.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT);
        app.sendBroadcast(a2dp);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("Bluetooth autoplay is off by default", service.isPlayRequested());
        SettingsUtils.setBluetoothAutoplay(app, true);
        android.telecom.TelecomManager telecom = (android.telecom.TelecomManager) app.getSystemService(Context.TELECOM_SERVICE);
        // The shadow TelecomManager now reports an ongoing call, so this connect must not start
        // playback even with autoplay on.
        shadowOf(telecom).setIsInCall(true);
        app.sendBroadcast(a2dp);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("no Bluetooth autoplay during a call", service.isPlayRequested());
        shadowOf(telecom).setIsInCall(false);
        // With the call ended, the same connect broadcast has to start playback.
        app.sendBroadcast(a2dp);
        waitFor("playing on Bluetooth connect", () -> service.isPlayRequested());
    }
}
