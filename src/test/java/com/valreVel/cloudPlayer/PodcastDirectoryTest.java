/*
 * Robolectric tests of PodcastDirectoryActivity against PodcastStandInServer, whose directory URL
 * setUp stores under "PodcastDirectoryUrl" before any screen is built. They cover a category page,
 * subscribing from a row, a search, and the error shown when the directory cannot be reached.
 * Screens load on background threads, so settle alternates real sleeps with looper idling.
 * PodcastUpdateService requests that a screen starts are only recorded by Robolectric, so
 * runStartedServices handles them by hand. rows and collect find the rows that are showing through
 * their line1 views; the podcast episode tests reuse these helpers.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.PodcastStandInServer;
import unnamed.QueryIds;
import unnamed.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Podcast directory against the podcast stand-in: a category, a search, subscribe from a row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PodcastDirectoryTest {
    private Application app;
    private PodcastStandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.bindPlayerService(app);
        server = new PodcastStandInServer();
        server.addSamples();
        // Must be set before any directory screen is created, or the screen would not ask this
        // server.
        SettingsStore.putString(app, "PodcastDirectoryUrl", server.getDirectoryUrl());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * 15 rounds of a 60 ms real sleep followed by a 100 ms looper idle come to about 0.9 s of wall
     * time and 1.5 s of virtual time. This gives background loads time to finish and post their
     * results.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the PodcastUpdateService requests the screens started, as the platform would. */
    void runStartedServices() throws InterruptedException {
        Intent intent;
        // Each recorded intent is removed from the queue. Only PodcastUpdateService intents are
        // handled, synchronously on the test thread; any others are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (PodcastUpdateService.class.getName().equals(intent.getComponent().getClassName())) {
                PodcastUpdateService.handleIntent(app, intent);
            }
        }
        // Settles afterwards so the screens pick up what the service wrote.
        settle();
    }

    /** The shown row views (line1 texts) under the screen's main container. */
    static List<View> rows(Activity activity, List<String> titles) {
        List<View> out = new ArrayList<>();
        collect(activity.findViewById(R.id.main_container), out, titles);
        return out;
    }

    private static void collect(View view, List<View> out, List<String> titles) {
        // Hidden subtrees are skipped, so gone or invisible rows and their titles are never
        // counted.
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == R.id.line1 && view instanceof TextView) {
            // The row is taken to be line1's grandparent, so the layout must keep line1 exactly
            // two levels below the clickable row. titles stays index-aligned with out.
            out.add((View) view.getParent().getParent());
            titles.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out, titles);
            }
        }
    }

    /**
     * An Integer value is put as an int extra; any other value is cast to String, so only those
     * two types work.
     */
    private Activity directory(String extra, Object value) throws InterruptedException {
        Intent intent = new Intent(app, PodcastDirectoryActivity.class);
        if (value instanceof Integer) {
            intent.putExtra(extra, (Integer) value);
        } else {
            intent.putExtra(extra, (String) value);
        }
        Activity activity = Robolectric.buildActivity(PodcastDirectoryActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    @Test
    public void categorySearchAndSubscribe() throws Exception {
        // A category page lists that category's podcasts from the directory.
        List<String> titles = new ArrayList<>();
        List<View> rows = rows(directory("CategoryId", 1318), titles);
        assertEquals(List.of("Tech Weekly"), titles);

        // Subscribing from the row adds the podcast with the feed's episodes.
        rows.get(0).findViewById(R.id.subscribed).performClick();
        // The tap only records a service request, which runStartedServices then handles.
        runStartedServices();
        long podcastId = PodcastUpdateService.findPodcastId(app, server.getFeedUrl("tech"));
        assertTrue(PodcastUpdateService.isSubscribed(app, podcastId));
        // Subscribing stores the feed's episodes with it: two for this feed.
        assertEquals(2, QueryIds.count(app, NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId), null, null));

        // A search lists the matching podcasts.
        titles.clear();
        rows(directory("SearchQuery", "password"), titles);
        // Rows come in the order the directory returns them.
        assertEquals(List.of("Members Only", "Private Notes"), titles);
    }

    @Test
    public void unreachableDirectoryShowsTheError() throws Exception {
        // Makes the server fail directory requests, so the screen's load ends in its error view.
        server.directoryDown = true;
        Activity activity = directory("SearchQuery", "jazz");
        TextView error = activity.findViewById(R.id.load_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.network_error), error.getText().toString());
    }
}
