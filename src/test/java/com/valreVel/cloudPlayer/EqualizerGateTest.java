/*
 * Checks that the equalizer, opened from the player sheet's button, is gated by payment and that
 * its changes reach the bound AudioPlayerService's sound effect settings. setUp imports one WAV,
 * starts AlbumsActivity and plays the song, then waits until the service has a sound processor,
 * since the band and preset checks read that processor's settings through soundEffect.
 * openEqualizer turns the button click into a real EqualizerActivity built from the intent the
 * click started, and upgrade finds the gate dialog on that activity. The unpaid test exercises
 * both gate buttons; the paid test moves one band and then picks a preset.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valreVel.cloudPlayerPro.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;

import unnamed.PremiumUtils;
import unnamed.ViewAnimUtils;

import static com.valreVel.cloudPlayer.PlaybackOptionsTest.idle;
import static com.valreVel.cloudPlayer.PlaybackOptionsTest.soundEffect;
import static com.valreVel.cloudPlayer.PlaybackServiceTest.title;
import static com.valreVel.cloudPlayer.PlaybackServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The equalizer opens from the player behind its gate; a band or preset reaches the service's sound processor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EqualizerGateTest {
    private Application app;
    private AudioPlayerService service;
    private AlbumsActivity player;

    @Before
    public void setUp() throws Exception {
        TestMedia.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        // Bound before the player screen starts, so the screen can attach to this service.
        service = AppHost.bindPlayerService(app);
        File song = TestMedia.wav(new File(TestMedia.storage(), "Music/Eq/Tone.wav"), 20000,
                new TestMedia.Tags("Tone", "The Band", "Eq", "Rock", "Bach", 1, 2001));
        // Only one file is written, so the import must report 1.
        assertEquals(1, TestMedia.importLibrary(app));
        player = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        idle();
        player.playItemIds(new long[]{com.valreVel.providers.MediaStoreHelper.getMediaIdForPath(app, song.getPath())},
                com.valreVel.providers.NGMediaStore.Media.contentUri);
        // Both conditions are needed: the equalizer's changes go to a processor, and
        // soundProcessors stays empty until playback has begun.
        waitFor("the song's player", () -> "Tone".equals(title(service)) && !service.soundProcessors.isEmpty());
    }

    /** Taps the player sheet's equalizer button and starts the screen it asks for. */
    private EqualizerActivity openEqualizer() {
        player.findViewById(R.id.button_equalizer).performClick();
        // The click only records an intent. Building the activity from that same intent keeps any
        // extras the player put in it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(EqualizerActivity.class.getName(), started.getComponent().getClassName());
        EqualizerActivity eq = Robolectric.buildActivity(EqualizerActivity.class, started).setup().get();
        idle();
        return eq;
    }

    private static AlertDialog upgrade(EqualizerActivity eq) {
        DialogFragment f = (DialogFragment) eq.getSupportFragmentManager().findFragmentByTag("UpgradeDialog");
        // Null when no UpgradeDialog fragment exists, which is how the paid test proves the gate
        // is absent.
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    @Test
    public void unpaidShowsTheUpgradeGate() {
        EqualizerActivity eq = openEqualizer();
        AlertDialog gate = upgrade(eq);
        assertNotNull(gate);
        assertEquals(eq.getString(R.string.upgrade), gate.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Upgrade starts the purchase: billing answers unpaid, the gate stays
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Music access stays off after the purchase attempt.
        assertFalse(PremiumUtils.hasMusicAccess(app));
        // Cancel leaves the screen
        eq = openEqualizer();
        // A fresh equalizer is opened first, because the earlier one still shows its gate. Cancel
        // on this new one must finish the screen.
        upgrade(eq).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(eq.isFinishing());
    }

    @Test
    public void paidBandAndPresetReachTheSoundProcessor() throws Exception {
        TestPaid.setPaid(app);
        EqualizerActivity eq = openEqualizer();
        assertNull(upgrade(eq));
        // the user drags band 3 (250 Hz) to +3.5 dB
        SeekBar band = (SeekBar) ViewAnimUtils.findViewOfType(eq.findViewById(R.id.eqband3), SeekBar.class);
        band.setProgress(155);
        // Android's setProgress reports the change with fromUser false, so the listener is also
        // called with fromUser true, as a real drag would do.
        shadowOf(band).getOnSeekBarChangeListener().onProgressChanged(band, 155, true);
        idle();
        assertTrue(soundEffect(service).getBoolean("eqEnabled"));
        // Progress 155 must land as 3.5 at index 3 of eqBandGains, the slider's own band.
        assertEquals(3.5, soundEffect(service).getJSONArray("eqBandGains").getDouble(3), 1e-9);

        // picking the Rock preset in the toolbar's spinner
        Field field = EqualizerActivity.class.getDeclaredField("presetSpinner");
        // The preset spinner is held in a private field, so it is read by reflection.
        field.setAccessible(true);
        Spinner presets = (Spinner) field.get(eq);
        // Stays -1 if no entry matches the Rock string; if several match, the last one wins.
        int rock = -1;
        for (int i = 0; i < presets.getCount(); i++) {
            if (eq.getString(R.string.rock).equals(presets.getItemAtPosition(i).toString())) rock = i;
        }
        presets.setSelection(rock);
        // The selection listener is called directly, so the preset applies before the idle.
        presets.getOnItemSelectedListener().onItemSelected(presets, null, rock, rock);
        idle();
        JSONArray gains = soundEffect(service).getJSONArray("eqBandGains");
        // Rock's gains are checked only at the first and last band, indices 0 and 9.
        assertEquals(5.0, gains.getDouble(0), 1e-9);
        assertEquals(4.5, gains.getDouble(9), 1e-9);
    }
}
