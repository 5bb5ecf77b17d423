/*
 * Robolectric tests of podcast subscriptions driven through PodcastsActivity against
 * PodcastStandInServer: subscribing by URL to a password-protected feed, entering credentials,
 * refreshing, marking all episodes listened, unsubscribing through a dialog, and a subscribe that
 * fails. Every action either starts PodcastUpdateService, whose recorded intents
 * runStartedServices handles by hand, or shows a tagged dialog that clickPositive confirms. The
 * single test runs as one sequence, and each step relies on the podcast state the step before it
 * left.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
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
import org.robolectric.shadows.ShadowToast;

import stubs.server.PodcastStandInServer;
import unnamed.QueryIds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Subscriptions: by URL, a feed behind a password, refresh, mark all listened, unsubscribe. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PodcastFeedTest {
    private Application app;
    private PodcastStandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.bindPlayerService(app);
        server = new PodcastStandInServer();
        server.addSamples();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Handles the recorded PodcastUpdateService intents synchronously and drops any others, then
     * waits with PodcastDirectoryTest.settle.
     */
    void runStartedServices() throws InterruptedException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (PodcastUpdateService.class.getName().equals(intent.getComponent().getClassName())) {
                PodcastUpdateService.handleIntent(app, intent);
            }
        }
        PodcastDirectoryTest.settle();
    }

    /**
     * Counts the podcast's episode rows that match where; a null where counts them all.
     */
    private long episodes(long podcastId, String where) {
        return QueryIds.count(app, NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId), where, null);
    }

    /**
     * Presses the positive button of the dialog with this tag, settles so the dialog's work is
     * posted, then runs any service request it started. Fails with a NullPointerException if no
     * such dialog is showing.
     */
    private void clickPositive(PodcastsActivity activity, String tag) throws InterruptedException {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PodcastDirectoryTest.settle();
        runStartedServices();
    }

    @Test
    public void subscribeWithPasswordRefreshAndUnsubscribe() throws Exception {
        PodcastsActivity activity = Robolectric.buildActivity(PodcastsActivity.class).setup().get();
        PodcastDirectoryTest.settle();

        // A feed that asks for a password is subscribed, and the user is asked for the credentials.
        activity.subscribeByUrl(server.getFeedUrl("members"));
        runStartedServices();
        long podcastId = PodcastUpdateService.findPodcastId(app, server.getFeedUrl("members"));
        assertTrue(PodcastUpdateService.isSubscribed(app, podcastId));
        // Without credentials the feed is subscribed but none of its episodes are stored, and the
        // credentials dialog is shown.
        assertEquals(0, episodes(podcastId, null));
        AlertDialog credentials = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CredentialsDialog")).getDialog();
        ((EditText) credentials.findViewById(R.id.username)).setText("member");
        ((EditText) credentials.findViewById(R.id.password)).setText("secret");
        clickPositive(activity, "CredentialsDialog");
        // With the credentials the feed is fetched again and its one episode is stored.
        assertEquals(1, episodes(podcastId, null));

        // A refresh picks up a new episode.
        server.addEpisode("members", "Second", "More.", System.currentTimeMillis(), 3);
        // startService is only recorded here; the update runs in runStartedServices.
        app.startService(new Intent(app, PodcastUpdateService.class).setAction(PodcastUpdateService.ACTION_UPDATE_SUBSCRIBED));
        runStartedServices();
        assertEquals(2, episodes(podcastId, null));

        // Mark all listened, then unsubscribe through the dialog.
        activity.markAllListened(podcastId);
        PodcastDirectoryTest.settle();
        // Zero rows with Unlistened=1 means every episode is now marked listened.
        assertEquals(0, episodes(podcastId, "Unlistened=1"));
        activity.showUnsubscribeDialog(podcastId, "Members Only");
        PodcastDirectoryTest.settle();
        clickPositive(activity, "UnsubscribeDialog");
        assertFalse(PodcastUpdateService.isSubscribed(app, podcastId));

        // A feed that can't be reached is not subscribed and its error is shown.
        activity.subscribeByUrl(server.getBaseUrl() + "feeds/missing.xml");
        runStartedServices();
        // findPodcastId returns -1 when no podcast has that URL, so the failed feed left no row
        // behind.
        assertEquals(-1, PodcastUpdateService.findPodcastId(app, server.getBaseUrl() + "feeds/missing.xml"));
        // The toast carries the HTTP status of the failed fetch.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
    }
}
