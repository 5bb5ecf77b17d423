/*
 * Exercises the ngppodcast content provider through the content resolver. It inserts a podcast, an
 * episode and a subscription, then reads them back through the podcast, episode, subscribed and
 * directory URIs. rows flattens each cursor row into its values joined by "|", so one string holds
 * a whole expected row. The last path segment of each insert URI is parsed as the new row's id and
 * reused in the follow-up URIs.
 */
package com.valreVel.providers;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The podcast provider (ngppodcast) creates its schema and answers its URIs. */
@RunWith(RobolectricTestRunner.class)
public class NGPodcastProviderTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Columns come back in the requested order, and a null value is appended as the text "null".
     */
    private List<String> rows(Uri uri, String[] columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, columns, null, null, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void answersPodcastEpisodeSubscriptionAndDirectoryUris() {
        ContentValues podcast = new ContentValues();
        podcast.put("Title", "The Daily Thing");
        podcast.put("FeedUrl", "http://127.0.0.1/feed.xml");
        Uri podcastUri = app.getContentResolver().insert(NGPodcastStore.Podcasts.getContentUri(), podcast);
        assertNotNull(podcastUri);
        long podcastId = Long.parseLong(podcastUri.getLastPathSegment());
        // the title's article is kept apart for sorting and joined again for display
        assertEquals(List.of("Daily Thing|The |The Daily Thing"),
                rows(NGPodcastStore.Podcasts.getPodcastUri(podcastId), new String[]{"Title", "TitlePrefix", "FullTitle"}));

        ContentValues episode = new ContentValues();
        episode.put("PodcastId", podcastId);
        episode.put("Title", "Episode One");
        episode.put("SourceUri", "http://127.0.0.1/1.mp3");
        Uri episodeUri = app.getContentResolver().insert(NGPodcastStore.Episodes.getContentUri(), episode);
        assertNotNull(episodeUri);
        // A new episode reports Unlistened as 1 and carries its podcast's full title; after one
        // PlayCount update the same episode reads 0.
        assertEquals(List.of("Episode One|The Daily Thing|1"),
                rows(NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId), new String[]{"FullTitle", "PodcastTitle", "Unlistened"}));
        ContentValues played = new ContentValues();
        played.put("PlayCount", 1);
        assertEquals(1, app.getContentResolver().update(episodeUri, played, null, null));
        assertEquals(List.of("0"), rows(episodeUri, new String[]{"Unlistened"}));

        // The subscribed list stays empty until a subscription row exists; deleting by podcast id
        // must remove exactly that one row and empty the list again.
        assertEquals(List.of(), rows(NGPodcastStore.Podcasts.getSubscribedUri(), new String[]{"_id"}));
        ContentValues subscription = new ContentValues();
        subscription.put("PodcastId", podcastId);
        assertNotNull(app.getContentResolver().insert(NGPodcastStore.Subscriptions.getContentUri(), subscription));
        assertEquals(List.of("The Daily Thing"), rows(NGPodcastStore.Podcasts.getSubscribedUri(), new String[]{"FullTitle"}));
        assertEquals(1, app.getContentResolver().delete(NGPodcastStore.Subscriptions.getPodcastSubscriptionsUri(podcastId), null, null));
        assertEquals(List.of(), rows(NGPodcastStore.Podcasts.getSubscribedUri(), new String[]{"_id"}));

        // The directory categories are there without any insert by this test, and it expects 16
        // rows.
        assertEquals(16, rows(Uri.parse(NGPodcastStore.getRootUri() + "directory/categories"), new String[]{"_id"}).size());
    }
}
