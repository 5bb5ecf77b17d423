/*
 * Robolectric tests of two download rules, driven through the same queue and service as the other
 * download tests. Automatic downloads queued on mobile data stay suspended until a Wi-Fi broadcast
 * restarts them, and a refresh that finds a newer episode downloads it and removes the older file.
 * A 401 from changed Basic credentials leaves the task pending, shows the error on the Downloads
 * screen and opens the credentials dialog, whose new password makes the same task run again. Each
 * test gets a fresh server and a DownloadService built by hand, so start intents reach it only
 * through runStartedServices, and work on other threads is awaited by polling with
 * PlaybackServiceTest.waitFor.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.podcast.PodcastUpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

import stubs.server.PodcastStandInServer;

import static com.valreVel.cloudPlayer.DownloadsTest.episode;
import static com.valreVel.cloudPlayer.DownloadsTest.location;
import static com.valreVel.cloudPlayer.DownloadsTest.podcastFiles;
import static com.valreVel.cloudPlayer.DownloadsTest.row;
import static com.valreVel.cloudPlayer.DownloadsTest.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules downloads rest on: automatic downloads wait for Wi-Fi and keep the count; refused credentials. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DownloadRulesTest {
    private Application app;
    private PodcastStandInServer server;
    /**
     * Built with create() only, so Robolectric never calls onStartCommand on it;
     * runStartedServices does that for every start intent the app queues.
     */
    private DownloadService downloads;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.bindPlayerService(app);
        server = new PodcastStandInServer();
        server.addSamples();
        // the queue is static: a new process starts with none
        DownloadService.tasks.clear();
        // Static like the queue, so it is reset here, before create(), so nothing from an earlier
        // test reaches the new service.
        DownloadService.mainHandler = null;
        downloads = Robolectric.buildService(DownloadService.class).create().get();
    }

    @After
    public void tearDown() {
        // The controller that built the service never destroys it, so the test must call onDestroy
        // itself.
        downloads.onDestroy();
        server.close();
    }

    /** Puts the device on Wi-Fi (unmetered, with an address) and tells the app, as the platform does. */
    static void joinWifi(Application app) throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi NetworkInfo (type TYPE_WIFI, subtype 0, available), used both as the
        // active network and as the broadcast's extra below.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // The capabilities are attached to the active network, so code that asks about the current
        // network sees it as unmetered Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{10, 0, 0, 2}));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // The shadows are set before this broadcast, so a receiver that checks connectivity on it
        // already finds Wi-Fi; "networkInfo" is the extra the platform puts on this action.
        app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo", wifi));
    }

    @Test
    public void autoDownloadsWaitForWifiAndKeepTheCount() throws Exception {
        // Subscribing on mobile data: the newest episode (count 1) is queued but waits.
        long podcastId = PodcastUpdateService.subscribeUrl(app, server.getFeedUrl("tech"), true);
        // Runs the start requests the subscription left, which queue the automatic download for
        // the newest episode.
        runStartedServices(app, downloads);
        long older = episode(app, podcastId, "Old computers");
        // Type 1 with the episode id finds the queued task; it exists but is suspended rather than
        // running.
        assertTrue(DownloadService.findTask(1, older).isSuspended());
        // The server's request log proves that no byte of the file was fetched while on mobile
        // data.
        assertFalse(server.requests.contains("GET /files/tech/1.wav"));

        // On Wi-Fi it is downloaded.
        joinWifi(app);
        // The Wi-Fi broadcast makes the app start a service again, possibly from another thread,
        // so the test waits for that intent to appear before running it.
        PlaybackServiceTest.waitFor("restart", () -> shadowOf(app).peekNextStartedService() != null);
        runStartedServices(app, downloads);
        PlaybackServiceTest.waitFor("downloaded", () -> location(app, older) != null);

        // A refresh finds a newer episode: it is downloaded and the older download dropped.
        server.addEpisode("tech", "Fast chips", "New processors.", System.currentTimeMillis(), 4);
        // Queued like a real start; runStartedServices passes it to handleIntent, and any download
        // it queues is then run in the same loop.
        app.startService(new Intent(app, PodcastUpdateService.class).setAction(PodcastUpdateService.ACTION_UPDATE_SUBSCRIBED));
        runStartedServices(app, downloads);
        long newer = episode(app, podcastId, "Fast chips");
        PlaybackServiceTest.waitFor("newer downloaded", () -> location(app, newer) != null);
        PlaybackServiceTest.waitFor("older dropped", () -> location(app, older) == null);
        // Exactly one file remains in the podcasts folder, the newer one, so the count of one is
        // kept.
        assertEquals(List.of(new File(location(app, newer))), List.of(podcastFiles(app)));
    }

    @Test
    public void refusedCredentialsAskAgainAndTheDownloadRetries() throws Exception {
        // A count of 0 keeps subscribing from queuing any download, so the only task is the one
        // clicked below.
        SettingsUtils.setPodcastDownloadCount(app, 0);
        // Subscribed with the right password (Basic), which the server then changes.
        long podcastId = PodcastUpdateService.subscribeUrl(app, server.getFeedUrl("private"), true);
        // The feed is fetched once with the right password, which stores the episodes and the
        // credentials used later.
        PodcastUpdateService.handleIntent(app, new Intent(PodcastUpdateService.ACTION_UPDATE_FEED)
                .putExtra("podcast_id", podcastId).putExtra("username", "member").putExtra("password", "secret"));
        long hello = episode(app, podcastId, "Hello");
        // The feed is registered again under the password "changed", so the stored "secret" now
        // gets HTTP 401.
        server.addPodcast("private", "Private Notes", "Club", "A feed that needs a password (Basic).", 1324,
                PodcastStandInServer.Auth.BASIC, "member", "changed");
        server.addEpisode("private", "Hello", "For members.", System.currentTimeMillis(), 3);
        Intent intent = new Intent(app, PodcastEpisodesActivity.class).putExtra("PodcastId", podcastId)
                .putExtra("PodcastTitle", "Private Notes").putExtra("PodcastSubscribed", true);
        PodcastEpisodesActivity episodes = Robolectric.buildActivity(PodcastEpisodesActivity.class, intent).setup().get();
        PodcastDirectoryTest.settle();

        // The download is refused: it fails with the error, and the user is asked again.
        row(episodes, "Hello").findViewById(R.id.download).performClick();
        runStartedServices(app, downloads);
        // A refused download stays in the queue as pending rather than being removed, which is
        // what lets it run again later.
        PlaybackServiceTest.waitFor("failed", () -> DownloadService.findTask(1, hello).isPending());
        PodcastDirectoryTest.settle();
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        PodcastDirectoryTest.settle();
        // The row's second line is download_failed formatted with the HTTP status text.
        assertEquals(app.getString(R.string.download_failed, "http error 401"),
                ((TextView) row(screen, "Hello").findViewById(R.id.line2)).getText().toString());
        // The dialog is shown by the episodes screen, found by its fragment tag, and comes
        // prefilled with the stored user name.
        AlertDialog credentials = (AlertDialog) ((DialogFragment) episodes.getSupportFragmentManager()
                .findFragmentByTag("CredentialsDialog")).getDialog();
        assertEquals("member", ((EditText) credentials.findViewById(R.id.username)).getText().toString());

        // The new password is entered: the failed download runs again and finishes.
        ((EditText) credentials.findViewById(R.id.password)).setText("changed");
        // Saving the credentials queues a new start, which runStartedServices then runs after the
        // UI has settled.
        credentials.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PodcastDirectoryTest.settle();
        runStartedServices(app, downloads);
        PlaybackServiceTest.waitFor("retried", () -> DownloadService.findTask(1, hello).isFinished());
        assertTrue(new File(location(app, hello)).isFile());
    }
}
