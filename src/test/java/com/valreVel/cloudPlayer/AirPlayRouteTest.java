/*
 * Robolectric tests that run the app's player screen against an AirPlayReceiver. startPlayer
 * creates the receiver, points the app's settings at it and starts the activity. findRoute polls
 * MediaRouter until the receiver's route appears. waitFor drives every check by running the main
 * looper between polls. setUp and tearDown stop the router and the receiver from carrying over
 * from one test to the next.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.mediarouter.media.MediaRouter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Set;

import com.valreVel.providers.NGMediaStore;
import java.util.function.BooleanSupplier;

import stubs.server.AirPlayReceiver;
import unnamed.PermissionStore;
import unnamed.AlertDialogFragment;
import unnamed.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A player screen finds the stand-in AirPlay receiver (mDNS), selecting it connects (with no
 * PIN for an open speaker; PIN pairing when the receiver asks, a wrong PIN refused), and the playing
 * song goes to it as RTP, with its title, artwork, progress and volume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AirPlayRouteTest {
    /**
     * Set by startPlayer and closed in tearDown. It stays null in a test that never starts the
     * player.
     */
    private AirPlayReceiver receiver;

    @org.junit.Before
    public void setUp() throws Exception {
        // the androidx router is process-wide, but each test gets a new application
        java.lang.reflect.Field global = MediaRouter.class.getDeclaredField("sGlobal");
        // Sets the static router field to null through reflection. The next
        // MediaRouter.getInstance then builds a router bound to this test's application, not to
        // the one from an earlier test.
        global.setAccessible(true);
        global.set(null, null);
        TestMedia.forgetDatabase();
    }

    @After
    public void tearDown() {
        // Guards against the case where the test failed or ended before startPlayer created a
        // receiver.
        if (receiver != null) receiver.close();
    }

    /**
     * The order of steps matters. The receiver is created first because its address goes into the
     * settings. The settings and the paid state are written before the activity is built, so the
     * player reads them when it starts. The method returns only after the activity reports a bound
     * player service.
     */
    private BasePlayerActivity startPlayer(AirPlayReceiver.Mode mode, String pin) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        receiver = new AirPlayReceiver("Living Room", mode, pin);
        // Sends the app's discovery queries to the receiver's address and fixes the local address
        // to loopback, so the route is found without a real network.
        SettingsStore.putString(app, "MdnsQueryAddress", receiver.getMdnsAddress());
        SettingsStore.putString(app, "LocalAddressOverride", "127.0.0.1");
        TestPaid.setPaid(app);
        AppHost.bindPlayerService(app);
        BasePlayerActivity activity = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        waitFor("the player service", () -> BasePlayerActivity.getPlayerService(activity) != null);
        return activity;
    }

    /**
     * Polls the condition until it holds, for up to 30 seconds. If the condition is already true,
     * it returns at once without idling. The 20 ms sleep gives background threads time to make
     * progress between polls.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after a failed poll. On timeout it throws an
            // AssertionError that names what was awaited.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Runs the work queued on the main thread, such as service binding and router
            // callbacks. Robolectric does not run it on its own while the test thread is busy.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Returns the first route that matches all three checks: its provider is a PermissionStore,
     * its name is the receiver's name, and it matches the activity's route selector.
     */
    private MediaRouter.RouteInfo findRoute(BasePlayerActivity activity) throws InterruptedException {
        final MediaRouter router = MediaRouter.getInstance(activity);
        // A one-element array lets the lambda hand the route out, since a lambda cannot assign a
        // local variable.
        final MediaRouter.RouteInfo[] found = new MediaRouter.RouteInfo[1];
        waitFor("the AirPlay route", () -> {
            for (MediaRouter.RouteInfo r : router.getRoutes()) {
                if (r.getProvider().getProviderInstance() instanceof PermissionStore && r.getName().equals(receiver.name)
                        && r.matchesSelector(activity.routeSelector)) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void discoverConnectAndStreamPlayingSong() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the decoder before the song is imported and played, because the empty codec
        // list could not decode the WAV otherwise.
        rawDecoder();
        // an 8 kHz mono WAV: the AirPlay path converts it to the receiver's 44.1 kHz stereo
        File song = TestMedia.wav(new File(TestMedia.storage(), "Music/Air/Breeze.wav"), 3000,
                new TestMedia.Tags("Breeze", "Air", "Winds", "Pop", "Bach", 1, 2001));
        // Writes the cover next to the song as a folder image. The wait that follows holds until
        // exactly one row has an ArtworkId.
        java.nio.file.Files.write(new File(song.getParentFile(), "cover.png").toPath(), TestMedia.png(64, 0x00FF00));
        TestMedia.importLibrary(app);
        waitFor("the folder art", () -> TestMedia.count(app, "ArtworkId IS NOT NULL") == 1);
        BasePlayerActivity activity = startPlayer(AirPlayReceiver.Mode.OPEN, null);
        // Looks up the media id only after the import, because the song's library row must already
        // exist.
        long id = com.valreVel.providers.MediaStoreHelper.getMediaIdForPath(app, song.getPath());
        MediaRouter.RouteInfo route = findRoute(activity);
        assertEquals("AirPlay", route.getDescription());
        route.select();
        activity.playItemIds(new long[]{id}, NGMediaStore.Media.contentUri);
        waitFor("the RTSP session", () -> receiver.recording);
        // an open speaker: no PIN asked, no pairing exchange
        assertFalse(new java.util.ArrayList<>(receiver.methods).stream().anyMatch(m -> m.startsWith("POST /pair")));
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("AirPlayCodeDialog"));
        // More than five packets shows that audio keeps flowing, not just that a session opened.
        waitFor("RTP audio", () -> receiver.audioPackets.get() > 5);
        // the sound settings' processor works on the stream
        java.util.Collection<?> controllers = ((PermissionStore) route.getProvider().getProviderInstance()).controllers.values();
        // At least one controller must have a non-null processor that reports itself active.
        assertTrue(controllers.stream().map(c -> ((PermissionStore.AirTunesRouteController) c).superSoundProcessor)
                .anyMatch(p -> p != null && p.isActive()));
        // the metadata's content type and the progress parameter's name, as the app has them
        String metadataType = AirPlayReceiver.token("LISTENER_NOTIFICATION_METADATA");
        // The metadata payload is decoded as UTF-8 and must contain the song title.
        waitFor("the title", () -> receiver.dataByType.containsKey(metadataType)
                && new String(receiver.dataByType.get(metadataType), java.nio.charset.StandardCharsets.UTF_8).contains("Breeze"));
        waitFor("the progress", () -> receiver.parameters.containsKey(AirPlayReceiver.token("TIMESTAMP_BASE")));
        // Passes once any stored payload starts like a JPEG or PNG, which here is the folder
        // cover.
        waitFor("the artwork", () -> new java.util.ArrayList<>(receiver.dataByType.values()).stream().anyMatch(AirPlayRouteTest::isImage));
        route.requestSetVolume(20);
        // The receiver keeps its volume as text, so this wait compares the exact string.
        waitFor("the volume", () -> "0.000000".equals(receiver.volume));
        // deselecting hands playback back to the device and ends the receiver's session
        MediaRouter.getInstance(activity).getDefaultRoute().select();
        waitFor("the teardown", () -> !receiver.recording);
    }

    @Test
    public void pinPairingRefusesWrongPin() throws Exception {
        // The receiver expects PIN 1234, so the test can enter a wrong PIN first and the right one
        // after.
        BasePlayerActivity activity = startPlayer(AirPlayReceiver.Mode.PIN_PAIRING, "1234");
        MediaRouter.RouteInfo route = findRoute(activity);
        route.select();
        waitFor("the PIN dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("AirPlayCodeDialog") != null);
        // Keeps the first dialog instance, so a later dialog can be told apart from it.
        Fragment first = activity.getSupportFragmentManager().findFragmentByTag("AirPlayCodeDialog");
        typePin(activity, "0000");
        waitFor("the refusal", () -> receiver.refusedPin);
        // Passes only for a different, added dialog under the same tag, which shows that the
        // refusal opened a new prompt.
        waitFor("the incorrect-code dialog", () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("AirPlayCodeDialog");
            return f != null && f != first && f.isAdded();
        });
        typePin(activity, "1234");
        waitFor("the pairing", () -> {
            // Pairing counts as done once the saved set of paired devices holds the receiver's
            // key. A missing set reads as null.
            Set<String> paired = SettingsStore.getStringSet(activity, "PairedAirPlayDevices", null);
            return paired != null && paired.contains(receiver.getPairingKey());
        });
        // A RECORD request after pairing shows that the session went on with the paired key.
        waitFor("the paired session", () -> new java.util.ArrayList<>(receiver.methods).stream().anyMatch(m -> m.startsWith("RECORD")));
    }

    /** The raw-PCM decoder every device has (Robolectric's codec list is empty): passes samples through. */
    static void rawDecoder() {
        // A format that carries only the audio/raw MIME type is the single capability the codec
        // advertises.
        android.media.MediaFormat raw = new android.media.MediaFormat();
        raw.setString(android.media.MediaFormat.KEY_MIME, "audio/raw");
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.raw.decoder").setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                        .newBuilder().setMediaFormat(raw).build()).build());
        // The codec callback copies each input buffer into the output unchanged, so decoded
        // samples equal the WAV's PCM.
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("c2.android.raw.decoder",
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(1 << 18, 1 << 18, (in, out) -> out.put(in)));
    }

    /** JPEG or PNG data. */
    static boolean isImage(byte[] data) {
        // Checks the standard file signatures: a JPEG starts with FF D8, and a PNG starts with
        // 0x89 followed by 'P'. Data of 8 bytes or fewer is rejected.
        return data.length > 8 && ((data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8 || (data[0] & 0xff) == 0x89 && data[1] == 'P');
    }

    /**
     * Finds the dialog by tag and its edittext field by id. It only sets the text and then runs
     * the main looper's queued work. No button is pressed here.
     */
    private static void typePin(BasePlayerActivity activity, String pin) {
        AlertDialogFragment dialog = (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AirPlayCodeDialog");
        EditText text = dialog.getDialog().findViewById(com.valreVel.cloudPlayerPro.R.id.edittext);
        text.setText(pin);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
