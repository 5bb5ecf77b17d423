package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.valreVel.providers.NGMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import stubs.server.DlnaRenderer;
import unnamed.DlnaRouteProvider;
import unnamed.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A player screen finds the stand-in DLNA renderer (SSDP), and selecting it hands the playing
 * song to the renderer as a URL of the app's local media server, then Play; volume goes along.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DlnaRouteTest {
    DlnaRenderer renderer;

    @Before
    public void setUp() throws Exception {
        // the androidx router is process-wide, but each test gets a new application
        java.lang.reflect.Field global = MediaRouter.class.getDeclaredField("sGlobal");
        global.setAccessible(true);
        global.set(null, null);
        // so is the provider added to it (once per process)
        java.lang.reflect.Field provider = DlnaRouteProvider.class.getDeclaredField("instance");
        provider.setAccessible(true);
        provider.set(null, null);
        TestMedia.forgetDatabase();
    }

    @After
    public void tearDown() {
        if (renderer != null) renderer.close();
    }

    /** The device on a Wi-Fi network whose address is this machine's loopback. */
    static void wifiOnLoopback(Context context) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        SettingsStore.putString(context, "LocalAddressOverride", "127.0.0.1");
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Imports a song, opens the Albums screen, selects the renderer's route and plays the song. */
    static MediaRouter.RouteInfo playOnRenderer(DlnaRenderer renderer, File song) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestMedia.importLibrary(app);
        // the art of songs with a cover in their folder is ready (the artwork service runs on its own thread)
        waitFor("the folder art", () -> TestMedia.count(app, "ArtworkId IS NOT NULL")
                == (new File(song.getParentFile(), "cover.png").exists() ? 1 : 0));
        SettingsStore.putString(app, "SsdpSearchAddress", renderer.getSsdpAddress());
        wifiOnLoopback(app);
        TestPaid.setPaid(app);
        AppHost.bindPlayerService(app);
        BasePlayerActivity activity = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        waitFor("the player service", () -> BasePlayerActivity.getPlayerService(activity) != null);
        MediaRouter router = MediaRouter.getInstance(activity);
        MediaRouter.RouteInfo[] found = new MediaRouter.RouteInfo[1];
        waitFor("the DLNA route", () -> {
            for (MediaRouter.RouteInfo r : router.getRoutes()) {
                if (r.getProvider().getProviderInstance() instanceof DlnaRouteProvider && r.getName().equals(renderer.name)
                        && r.matchesSelector(activity.routeSelector)) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        found[0].select();
        // a song tapped while the renderer is selected plays there
        long id = com.valreVel.providers.MediaStoreHelper.getMediaIdForPath(app, song.getPath());
        activity.playItemIds(new long[]{id}, NGMediaStore.Media.contentUri);
        waitFor("Play on the renderer", () -> "PLAYING".equals(renderer.state));
        return found[0];
    }

    @Test
    public void selectRendererPlaysThroughMediaServer() throws Exception {
        renderer = new DlnaRenderer("Kitchen TV");
        File song = TestMedia.wav(new File(TestMedia.storage(), "Music/Dlna/Tune.wav"), 5000,
                new TestMedia.Tags("Tune", "Band", "Album", "Rock", "Bach", 1, 2001));
        MediaRouter.RouteInfo route = playOnRenderer(renderer, song);
        assertEquals("DLNA", route.getDescription());
        // SetAVTransportURI came first, pointing at the app's media server, with the song's title
        assertEquals("SetAVTransportURI", renderer.actions.get(renderer.actions.indexOf("Play") - 1));
        assertTrue(renderer.currentUri, renderer.currentUri.matches("http://127\\.0\\.0\\.1:80(8\\d|9[0-5])/media/[-0-9a-f]+"));
        assertTrue(renderer.currentMetadata, renderer.currentMetadata.contains("<dc:title>Tune</dc:title>"));
        route.requestSetVolume(30);
        waitFor("the volume", () -> renderer.volume == 30);
    }
}
