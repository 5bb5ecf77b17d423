/*
 * Drives one episode download from start to deletion through the episode list, the Downloads
 * screen and the player, against a local podcast server. The server's holdFiles latch stops a file
 * transfer halfway, so progress, pause and cancel can be checked mid-download and then released.
 * Each step starts from the task and file state the step before left, so their order matters. The
 * static helpers here, which run queued service starts, read the Location column, find episodes
 * and rows, and list the downloaded files, are shared with DownloadRulesTest.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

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
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.server.PodcastStandInServer;
import unnamed.QueryIds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads: an episode downloads with progress, pauses, resumes, cancels, plays from the file, is deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DownloadsTest {
    private Application app;
    private AudioPlayerService player;
    private PodcastStandInServer server;
    private DownloadService downloads;
    /**
     * Static, so start ids keep rising across tests and each onStartCommand call gets a new one.
     */
    private static int startId = 0;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        player = AppHost.bindPlayerService(app);
        server = new PodcastStandInServer();
        server.addSamples();
        // the queue is static: a new process starts with none
        DownloadService.tasks.clear();
        DownloadService.mainHandler = null;
        downloads = Robolectric.buildService(DownloadService.class).create().get();
    }

    @After
    public void tearDown() {
        // A transfer still waiting on the latch is released first, so the server's thread is not
        // left blocked when it closes.
        if (server.holdFiles != null) {
            server.holdFiles.countDown();
        }
        downloads.onDestroy();
        server.close();
    }

    /** Runs the service requests the app started (Robolectric does not start services). */
    static void runStartedServices(Application app, DownloadService downloads) throws InterruptedException {
        Intent intent;
        // Each intent is taken off the queue as it is read, so intents queued while one is
        // handled, such as a download started by a feed update, are run by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (DownloadService.class.getName().equals(name)) {
                downloads.onStartCommand(intent, 0, ++startId);
            } else if (PodcastUpdateService.class.getName().equals(name)) {
                // The update service runs in this thread through its static entry point; starts
                // for any other service are taken off the queue and dropped.
                PodcastUpdateService.handleIntent(app, intent);
            }
        }
        PodcastDirectoryTest.settle();
    }

    static String location(Application app, long episodeId) {
        // Null while the episode has no downloaded file; the tests use this to tell downloaded
        // from not.
        return QueryIds.queryString(app, NGPodcastStore.Episodes.getEpisodeUri(episodeId), "Location", null, null, null, null);
    }

    static long episode(Application app, long podcastId, String title) {
        // Gives -1 when no episode of the podcast has that title.
        return QueryIds.queryLong(app, NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId), "_id", "Title=?",
                new String[]{title}, null, -1);
    }

    static View row(android.app.Activity activity, String title) {
        List<String> titles = new ArrayList<>();
        List<View> rows = PodcastDirectoryTest.rows(activity, titles);
        // The first row showing that title, or null when the list shows none, which lets tests
        // wait for a row to disappear.
        return titles.contains(title) ? rows.get(titles.indexOf(title)) : null;
    }

    static File[] podcastFiles(Application app) {
        File[] files = new File(unnamed.FileUtils.getCacheFolder(app), "Podcasts").listFiles();
        // listFiles gives null when the folder does not exist yet, so an empty array is returned
        // and length checks still hold.
        return files == null ? new File[0] : files;
    }

    @Test
    public void downloadPauseResumeCancelPlayAndDelete() throws Exception {
        SettingsUtils.setPodcastDownloadCount(app, 0);
        long podcastId = PodcastUpdateService.subscribeUrl(app, server.getFeedUrl("jazz"), true);
        long big = episode(app, podcastId, "Big bands");
        long blue = episode(app, podcastId, "Blue notes");
        Intent intent = new Intent(app, PodcastEpisodesActivity.class).putExtra("PodcastId", podcastId)
                .putExtra("PodcastTitle", "Jazz Hour").putExtra("PodcastSubscribed", true);
        PodcastEpisodesActivity episodes = Robolectric.buildActivity(PodcastEpisodesActivity.class, intent).setup().get();
        PodcastDirectoryTest.settle();

        // Download: the file comes from the feed's server, half of it so far, and the row shows that.
        server.holdFiles = new CountDownLatch(1);
        row(episodes, "Big bands").findViewById(R.id.download).performClick();
        runStartedServices(app, downloads);
        PlaybackServiceTest.waitFor("half", () -> DownloadService.findTask(1, big).getProgress() == 0.5f);
        PodcastDirectoryTest.settle();
        ProgressBar progress = row(episodes, "Big bands").findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The row's bar shows 0.5 as 50, while the Downloads screen's bar below shows it as 500.
        assertEquals(50, progress.getProgress());

        // The Downloads screen lists it with its progress; its pause button stops it.
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        PodcastDirectoryTest.settle();
        View task = row(screen, "Big bands");
        progress = task.findViewById(R.id.progress);
        assertEquals(500, progress.getProgress());
        task.findViewById(R.id.pause).performClick();
        // Releasing the transfer after the pause lets the worker finish the request; the partial
        // file and the Location are then gone.
        server.holdFiles.countDown();
        PlaybackServiceTest.waitFor("paused", () -> DownloadService.findTask(1, big).isSuspended());
        PodcastDirectoryTest.settle();
        assertEquals(0, podcastFiles(app).length);
        assertEquals(null, location(app, big));

        // Resumed from the screen: it finishes, the episode has its file.
        server.holdFiles = null;
        task.findViewById(R.id.download).performClick();
        runStartedServices(app, downloads);
        PlaybackServiceTest.waitFor("finished", () -> DownloadService.findTask(1, big).isFinished());
        PodcastDirectoryTest.settle();
        assertEquals(View.VISIBLE, task.findViewById(R.id.check).getVisibility());
        File file = new File(location(app, big));
        assertEquals(List.of(file), List.of(podcastFiles(app)));
        // Two requests for the same file: the one paused halfway and the resumed one.
        assertEquals(2, server.requests.stream().filter("GET /files/jazz/1.wav"::equals).count());

        // Another download is cancelled from the episode's row.
        server.holdFiles = new CountDownLatch(1);
        row(episodes, "Blue notes").findViewById(R.id.download).performClick();
        runStartedServices(app, downloads);
        PlaybackServiceTest.waitFor("half", () -> DownloadService.findTask(1, blue).getProgress() == 0.5f);
        // Two files while this one is half done: the finished file and this partial one.
        assertEquals(2, podcastFiles(app).length);
        row(episodes, "Blue notes").findViewById(R.id.cancel).performClick();
        server.holdFiles.countDown();
        PlaybackServiceTest.waitFor("partial file removed", () -> podcastFiles(app).length == 1);
        // A cancelled task is removed from the queue entirely, unlike a paused one, which stays
        // there suspended.
        assertEquals(null, DownloadService.findTask(1, blue));
        PlaybackServiceTest.waitFor("the row gone", () -> row(screen, "Blue notes") == null);
        assertEquals(null, location(app, blue));
        assertEquals(List.of(file), List.of(podcastFiles(app)));

        // The finished download plays from its file.
        int gets = server.requests.size();
        row(screen, "Big bands").performClick();
        PlaybackServiceTest.waitFor("playing", () -> "Big bands".equals(PlaybackServiceTest.title(player)) && player.computeCurrentPosition() > 0);
        // No new server request while playing proves the episode played from its file.
        assertEquals(gets, server.requests.size());

        // "Clear completed" takes the finished download off the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_completed));
        PodcastDirectoryTest.settle();
        assertEquals(null, row(screen, "Big bands"));

        // Opened again (Robolectric does not pass a podcast's change on to its episode list), the
        // episode shows its download: on mobile data it plays without the data-use question that
        // a streamed episode asks, and it can be deleted: the file goes, the episode stays.
        episodes = Robolectric.buildActivity(PodcastEpisodesActivity.class, intent).setup().get();
        PodcastDirectoryTest.settle();
        row(episodes, "Blue notes").performClick();
        PodcastDirectoryTest.settle();
        // The episode that was never downloaded streams, so playing it asks the data-use question;
        // it is dismissed before the next tap.
        DialogFragment dataUse = (DialogFragment) episodes.getSupportFragmentManager().findFragmentByTag("DataUseDialog");
        assertTrue(dataUse != null);
        dataUse.dismiss();
        PodcastDirectoryTest.settle();
        row(episodes, "Big bands").performClick();
        PodcastDirectoryTest.settle();
        assertEquals(null, episodes.getSupportFragmentManager().findFragmentByTag("DataUseDialog"));
        View downloaded = row(episodes, "Big bands").findViewById(R.id.delete);
        assertEquals(View.VISIBLE, downloaded.getVisibility());
        downloaded.performClick();
        runStartedServices(app, downloads);
        assertEquals(0, podcastFiles(app).length);
        assertEquals(null, location(app, big));
        // Deleting the download keeps both episodes in the podcast's list.
        assertEquals(2, QueryIds.count(app, NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId), null, null));
    }
}
