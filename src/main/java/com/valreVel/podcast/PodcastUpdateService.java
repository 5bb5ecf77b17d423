package com.valreVel.podcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rometools.rome.feed.synd.SyndContent;
import com.rometools.rome.feed.synd.SyndEnclosure;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.feed.synd.SyndImage;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;
import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGPodcastStore;

import org.jdom2.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import unnamed.CursorUtils;
import unnamed.Logger;
import unnamed.QueryIds;

/**
 * Keeps the podcast provider in step with the podcasts' RSS feeds. Requests arrive as intents and
 * run one after another on a worker thread:
 * <ul>
 * <li>subscribe (podcast_id, podcast_url, or podcast_urls with restoreFromCloud): subscribes and
 * reads the feed;</li>
 * <li>unsubscribe (podcast_id or podcast_url): drops the subscription, its downloads and files;</li>
 * <li>update_feed (podcast_id, optional username/password, mark_new) and
 * update_subscribed_podcasts (scheduled: only feeds that are due);</li>
 * <li>download_episode (episode_id or episode_ids, optional username/password) and
 * delete_episode (episode_id).</li>
 * </ul>
 * Results go out as the local broadcasts feed_updated (podcast_id), subscribed_podcasts_updated and,
 * for a feed that asks for a password, auth_required.
 */
public class PodcastUpdateService extends Service implements Handler.Callback {
    private static final String TAG = "PodcastUpdateService";

    public static final String ACTION_SUBSCRIBE = "com.valreVel.podcast.subscribe";
    public static final String ACTION_UNSUBSCRIBE = "com.valreVel.podcast.unsubscribe";
    public static final String ACTION_UPDATE_FEED = "com.valreVel.podcast.update_feed";
    public static final String ACTION_UPDATE_SUBSCRIBED = "com.valreVel.podcast.update_subscribed_podcasts";
    public static final String ACTION_DOWNLOAD_EPISODE = "com.valreVel.podcast.download_episode";
    public static final String ACTION_DELETE_EPISODE = "com.valreVel.podcast.delete_episode";

    public static final String BROADCAST_FEED_UPDATED = "com.valreVel.podcast.feed_updated";
    public static final String BROADCAST_SUBSCRIBED_UPDATED = "com.valreVel.podcast.subscribed_podcasts_updated";
    public static final String BROADCAST_AUTH_REQUIRED = "com.valreVel.podcast.auth_required";

    /** Set on the periodic request: only feeds whose NextUpdate has passed are read. */
    public static final String EXTRA_SCHEDULED = "scheduled";

    private HandlerThread workerThread;
    private Handler workerHandler;

    /** Thrown when a feed answers 401. */
    public static class AuthRequiredException extends IOException {
        public AuthRequiredException(String message) {
            super(message);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread(TAG);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Message msg = workerHandler.obtainMessage(1, intent);
            msg.arg1 = startId;
            workerHandler.sendMessage(msg);
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            handleIntent(getApplicationContext(), (Intent) msg.obj);
        } catch (Exception e) {
            Logger.error(TAG, "error handling " + ((Intent) msg.obj).getAction(), e);
        }
        stopSelf(msg.arg1);
        return true;
    }

    @Override
    public void onDestroy() {
        if (workerThread != null) {
            workerThread.quitSafely();
            workerThread = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Runs one request on the calling thread (the worker; tests call it directly). */
    public static void handleIntent(Context context, Intent intent) {
        final String action = intent.getAction();
        final long podcastId = intent.getLongExtra("podcast_id", -1);
        if (ACTION_SUBSCRIBE.equals(action)) {
            ArrayList<String> urls = intent.getStringArrayListExtra("podcast_urls");
            String url = intent.getStringExtra("podcast_url");
            if (urls != null) {
                boolean restore = intent.getBooleanExtra("restoreFromCloud", false);
                for (String feedUrl : urls) {
                    subscribeUrl(context, feedUrl, !restore);
                }
            } else if (url != null) {
                subscribeUrl(context, url, true);
            } else if (podcastId != -1) {
                subscribePodcast(context, podcastId);
            }
            sendBroadcast(context, new Intent(BROADCAST_SUBSCRIBED_UPDATED));
        } else if (ACTION_UNSUBSCRIBE.equals(action)) {
            long id = podcastId;
            String url = intent.getStringExtra("podcast_url");
            if (id == -1 && url != null) {
                id = findPodcastId(context, url);
            }
            if (id != -1) {
                unsubscribe(context, id);
            }
            sendBroadcast(context, new Intent(BROADCAST_SUBSCRIBED_UPDATED));
        } else if (ACTION_UPDATE_FEED.equals(action)) {
            if (podcastId != -1) {
                storeCredentials(context, podcastId, intent.getStringExtra("username"), intent.getStringExtra("password"));
                if (updateFeed(context, podcastId, intent.getBooleanExtra("mark_new", true), true)
                        && isSubscribed(context, podcastId)) {
                    queueAutoDownloads(context, podcastId);
                }
            }
        } else if (ACTION_UPDATE_SUBSCRIBED.equals(action)) {
            updateSubscribed(context, intent.getBooleanExtra(EXTRA_SCHEDULED, false),
                    intent.getBooleanExtra("mark_new", true));
            sendBroadcast(context, new Intent(BROADCAST_SUBSCRIBED_UPDATED));
        } else if (ACTION_DOWNLOAD_EPISODE.equals(action)) {
            long[] ids = intent.getLongArrayExtra("episode_ids");
            if (ids == null) {
                long id = intent.getLongExtra("episode_id", -1);
                ids = id != -1 ? new long[]{id} : new long[0];
            }
            if (podcastId != -1) {
                storeCredentials(context, podcastId, intent.getStringExtra("username"), intent.getStringExtra("password"));
            }
            for (long id : ids) {
                // a queued download that failed (e.g. credentials refused) is run again
                DownloadService.FileDownloadTask task = DownloadService.findTask(1, id);
                if (task != null) {
                    task.pause();
                } else {
                    DownloadService.startPodcastDownload(context, id, true);
                }
            }
        } else if (ACTION_DELETE_EPISODE.equals(action)) {
            long id = intent.getLongExtra("episode_id", -1);
            if (id != -1) {
                deleteEpisodeFile(context, id);
            }
        } else {
            Logger.warn(TAG, "unknown action " + action);
        }
    }

    // ---- subscriptions ----

    /**
     * Subscribes to a feed given by address. The feed is read first; a feed that asks for a
     * password is subscribed anyway and the user is asked for the credentials. A feed that can't
     * be read is not subscribed, and its error is shown when showErrors is set.
     */
    public static long subscribeUrl(Context context, String feedUrl, boolean showErrors) {
        feedUrl = feedUrl.trim();
        long podcastId = findPodcastId(context, feedUrl);
        if (podcastId != -1 && isSubscribed(context, podcastId)) {
            return podcastId;
        }
        SyndFeed feed = null;
        boolean authRequired = false;
        String username = null;
        String password = null;
        if (podcastId != -1) {
            String[] credentials = readCredentials(context, podcastId);
            username = credentials[0];
            password = credentials[1];
        }
        try {
            feed = fetchFeed(feedUrl, username, password);
        } catch (AuthRequiredException e) {
            authRequired = true;
        } catch (Exception e) {
            Logger.error(TAG, "subscribe: error reading " + feedUrl, e);
            if (showErrors) {
                showError(context, feedUrl, e);
            }
            return -1;
        }
        if (podcastId == -1) {
            ContentValues values = new ContentValues();
            values.put("FeedUrl", feedUrl);
            values.put("Title", feed != null && !TextUtils.isEmpty(feed.getTitle()) ? feed.getTitle() : feedUrl);
            Uri uri = context.getContentResolver().insert(NGPodcastStore.Podcasts.getContentUri(), values);
            if (uri == null) {
                return -1;
            }
            podcastId = Long.parseLong(uri.getLastPathSegment());
        }
        addSubscription(context, podcastId);
        if (authRequired) {
            requestCredentials(context, podcastId);
        } else {
            storeFeed(context, podcastId, feed, false);
            queueAutoDownloads(context, podcastId);
            sendFeedUpdated(context, podcastId);
        }
        return podcastId;
    }

    /** Subscribes to a podcast already in the provider (a directory row) and reads its feed. */
    public static void subscribePodcast(Context context, long podcastId) {
        addSubscription(context, podcastId);
        if (updateFeed(context, podcastId, false, true)) {
            queueAutoDownloads(context, podcastId);
        }
    }

    private static void addSubscription(Context context, long podcastId) {
        if (isSubscribed(context, podcastId)) {
            return;
        }
        ContentValues values = new ContentValues(2);
        values.put("PodcastId", podcastId);
        values.put("DateAdded", System.currentTimeMillis());
        context.getContentResolver().insert(NGPodcastStore.Subscriptions.getContentUri(), values);
    }

    public static boolean isSubscribed(Context context, long podcastId) {
        return QueryIds.count(context, NGPodcastStore.Subscriptions.getContentUri(), "PodcastId=?",
                new String[]{String.valueOf(podcastId)}) > 0;
    }

    /** Drops the subscription, the podcast's queued downloads and its downloaded files. */
    public static void unsubscribe(Context context, long podcastId) {
        final ContentResolver resolver = context.getContentResolver();
        DownloadService.removePodcastTask(podcastId);
        resolver.delete(NGPodcastStore.Subscriptions.getPodcastSubscriptionsUri(podcastId), null, null);
        ArrayList<Long> episodeIds = QueryIds.queryIds(context, NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId),
                "_id", "Location IS NOT NULL OR PartialLocation IS NOT NULL", null, null);
        if (episodeIds != null) {
            for (Long episodeId : episodeIds) {
                deleteEpisodeFile(context, episodeId);
            }
        }
    }

    public static long findPodcastId(Context context, String feedUrl) {
        return QueryIds.queryLong(context, NGPodcastStore.Podcasts.getContentUri(), "_id", "FeedUrl=?",
                new String[]{feedUrl}, null, -1);
    }

    // ---- feeds ----

    /**
     * Reads one podcast's feed into the provider. Returns false when the feed could not be read
     * (its error is shown; a 401 asks for credentials).
     */
    public static boolean updateFeed(Context context, long podcastId, boolean markNew, boolean showErrors) {
        String feedUrl = QueryIds.queryString(context, NGPodcastStore.Podcasts.getPodcastUri(podcastId), "FeedUrl",
                null, null, null, null);
        if (feedUrl == null) {
            Logger.warn(TAG, "no podcast with id " + podcastId);
            sendFeedUpdated(context, podcastId);
            return false;
        }
        String[] credentials = readCredentials(context, podcastId);
        boolean ok = false;
        try {
            SyndFeed feed = fetchFeed(feedUrl, credentials[0], credentials[1]);
            storeFeed(context, podcastId, feed, markNew);
            ok = true;
        } catch (AuthRequiredException e) {
            requestCredentials(context, podcastId);
        } catch (Exception e) {
            Logger.error(TAG, "error updating " + feedUrl, e);
            if (showErrors) {
                showError(context, feedUrl, e);
            }
        }
        sendFeedUpdated(context, podcastId);
        return ok;
    }

    /** Reads every subscribed feed (when scheduled, only those whose NextUpdate has passed). */
    public static void updateSubscribed(Context context, boolean scheduled, boolean markNew) {
        ArrayList<Long> ids = QueryIds.queryIds(context, NGPodcastStore.Subscriptions.getContentUri(), "PodcastId",
                null, null, null);
        if (ids == null) {
            return;
        }
        final long now = System.currentTimeMillis();
        for (Long podcastId : ids) {
            if (scheduled) {
                long nextUpdate = QueryIds.queryLong(context, NGPodcastStore.Podcasts.getPodcastUri(podcastId),
                        "NextUpdate", null, null, null, 0);
                if (nextUpdate > now) {
                    continue;
                }
            }
            if (updateFeed(context, podcastId, markNew, !scheduled)) {
                queueAutoDownloads(context, podcastId);
            }
        }
        enforceAutoDownloadLimit(context);
    }

    /** GETs and parses a feed; Basic or Digest credentials are answered when given. */
    public static SyndFeed fetchFeed(String feedUrl, String username, String password) throws Exception {
        OkHttpClient client = DownloadService.createAuthClient(username, password);
        Request request = new Request.Builder().url(feedUrl).header("User-Agent", "valreVel CloudPlayer").build();
        Response response = client.newCall(request).execute();
        try {
            if (response.code() == 401) {
                throw new AuthRequiredException("http error 401");
            }
            if (!response.isSuccessful()) {
                throw new IOException("http error " + response.code());
            }
            ResponseBody body = response.body();
            byte[] bytes = body != null ? body.bytes() : new byte[0];
            SyndFeedInput input = new SyndFeedInput();
            return input.build(new XmlReader(new ByteArrayInputStream(bytes)));
        } finally {
            CursorUtils.closeQuietly(response);
        }
    }

    /**
     * Writes the channel and its items. Items are matched to stored episodes by their enclosure
     * URL; new ones are inserted, flagged new when markNew is set and the podcast was read before.
     */
    public static void storeFeed(Context context, long podcastId, SyndFeed feed, boolean markNew) {
        final ContentResolver resolver = context.getContentResolver();
        final Uri podcastUri = NGPodcastStore.Podcasts.getPodcastUri(podcastId);
        final long lastUpdate = QueryIds.queryLong(context, podcastUri, "LastUpdate", null, null, null, 0);
        final boolean firstRead = lastUpdate <= 0;

        ContentValues podcast = new ContentValues();
        if (!TextUtils.isEmpty(feed.getTitle())) {
            podcast.put("Title", feed.getTitle().trim());
        }
        if (feed.getDescription() != null) {
            podcast.put("Description", feed.getDescription().trim());
        }
        String author = foreignText(feed.getForeignMarkup(), "author");
        if (TextUtils.isEmpty(author)) {
            author = feed.getAuthor();
        }
        if (!TextUtils.isEmpty(author)) {
            podcast.put("Author", author.trim());
        }
        String imageUrl = null;
        List<Element> markup = feed.getForeignMarkup();
        if (markup != null) {
            for (Element element : markup) {
                if ("image".equals(element.getName()) && !TextUtils.isEmpty(element.getAttributeValue("href"))) {
                    imageUrl = element.getAttributeValue("href");
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(imageUrl)) {
            SyndImage image = feed.getImage();
            if (image != null) {
                imageUrl = image.getUrl();
            }
        }
        String storedImage = QueryIds.queryString(context, podcastUri, "ImageUri", null, null, null, null);
        if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equals(storedImage)) {
            podcast.put("ImageUri", imageUrl);
        }
        final long now = System.currentTimeMillis();
        podcast.put("LastUpdate", now);
        podcast.put("NextUpdate", now + SettingsUtils.getPodcastRefreshInterval(context) * 3600000L);
        resolver.update(podcastUri, podcast, null, null);

        ArrayList<ContentValues> inserts = new ArrayList<>();
        for (SyndEntry entry : feed.getEntries()) {
            SyndEnclosure enclosure = null;
            for (SyndEnclosure e : entry.getEnclosures()) {
                if (!TextUtils.isEmpty(e.getUrl())) {
                    enclosure = e;
                    break;
                }
            }
            if (enclosure == null) {
                continue;
            }
            final String sourceUri = enclosure.getUrl().trim();
            ContentValues values = new ContentValues();
            values.put("Title", entry.getTitle() != null ? entry.getTitle().trim() : sourceUri);
            String synopsis = entrySynopsis(entry);
            if (synopsis != null) {
                values.put("Description", synopsis);
            }
            if (!TextUtils.isEmpty(enclosure.getType())) {
                values.put("Type", enclosure.getType());
            }
            Date published = entry.getPublishedDate() != null ? entry.getPublishedDate() : entry.getUpdatedDate();
            if (published != null) {
                values.put("PublicationDate", published.getTime());
            }
            long duration = parseDuration(foreignText(entry.getForeignMarkup(), "duration"));
            if (duration > 0) {
                values.put("Duration", duration);
            }
            long existingId = QueryIds.queryLong(context, NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId), "_id",
                    "SourceUri=?", new String[]{sourceUri}, null, -1);
            if (existingId != -1) {
                resolver.update(NGPodcastStore.Episodes.getEpisodeUri(existingId), values, null, null);
                continue;
            }
            values.put("PodcastId", podcastId);
            values.put("SourceUri", sourceUri);
            if (enclosure.getLength() > 0) {
                values.put("Size", enclosure.getLength());
            }
            values.put("IsNew", markNew && !firstRead ? 1 : 0);
            inserts.add(values);
        }
        if (inserts.size() > 0) {
            resolver.bulkInsert(NGPodcastStore.Episodes.getContentUri(), inserts.toArray(new ContentValues[inserts.size()]));
        }
        Logger.info(TAG, "feed " + podcastId + ": " + inserts.size() + " new episodes");
    }

    private static String entrySynopsis(SyndEntry entry) {
        SyndContent description = entry.getDescription();
        if (description != null && !TextUtils.isEmpty(description.getValue())) {
            return description.getValue().trim();
        }
        if (entry.getContents() != null) {
            for (SyndContent content : entry.getContents()) {
                if (!TextUtils.isEmpty(content.getValue())) {
                    return content.getValue().trim();
                }
            }
        }
        String summary = foreignText(entry.getForeignMarkup(), "summary");
        return TextUtils.isEmpty(summary) ? null : summary.trim();
    }

    /** Text of the first foreign element with that local name (e.g. itunes:duration). */
    private static String foreignText(List<Element> markup, String name) {
        if (markup == null) {
            return null;
        }
        for (Element element : markup) {
            if (name.equals(element.getName())) {
                return element.getTextTrim();
            }
        }
        return null;
    }

    /** "1:02:03", "62:03" or "3723" (seconds) to milliseconds; 0 when unreadable. */
    public static long parseDuration(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            long seconds = 0;
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + (long) Double.parseDouble(part.trim());
            }
            return seconds * 1000;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- downloads ----

    /** Queues the newest not yet downloaded, unplayed episodes, up to the episode count setting. */
    public static void queueAutoDownloads(Context context, long podcastId) {
        final int count = SettingsUtils.getPodcastDownloadCount(context);
        if (count <= 0) {
            return;
        }
        ArrayList<Long> newest = QueryIds.queryIds(context, NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId),
                "_id", null, null, "PublicationDate DESC");
        if (newest == null) {
            return;
        }
        for (int i = 0; i < newest.size() && i < count; i++) {
            long episodeId = newest.get(i);
            long pending = QueryIds.count(context, NGPodcastStore.Episodes.getEpisodeUri(episodeId),
                    "Location IS NULL AND PlayCount=0", null);
            if (pending > 0 && DownloadService.findTask(1, episodeId) == null) {
                DownloadService.startPodcastDownload(context, episodeId, false);
            }
        }
    }

    /**
     * Deletes automatic downloads (not started by the user) beyond the episode count setting, per
     * podcast, keeping the newest.
     */
    public static void enforceAutoDownloadLimit(Context context) {
        final int count = SettingsUtils.getPodcastDownloadCount(context);
        ArrayList<Long> podcastIds = QueryIds.queryIds(context, NGPodcastStore.Podcasts.getContentUri(), "_id",
                "DownloadedCount>0", null, null);
        if (podcastIds == null) {
            return;
        }
        for (Long podcastId : podcastIds) {
            ArrayList<Long> auto = QueryIds.queryIds(context, NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId),
                    "_id", "Location IS NOT NULL AND Pinned=0", null, "PublicationDate DESC");
            if (auto == null) {
                continue;
            }
            for (int i = Math.max(0, count); i < auto.size(); i++) {
                deleteEpisodeFile(context, auto.get(i));
            }
        }
    }

    /** Removes an episode's queued download and its (partial) file; the episode row stays. */
    public static void deleteEpisodeFile(Context context, long episodeId) {
        DownloadService.removeTaskById(1, episodeId);
        final Uri uri = NGPodcastStore.Episodes.getEpisodeUri(episodeId);
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{"Location", "PartialLocation"}, null, null, null);
            if (c != null && c.moveToNext()) {
                for (int i = 0; i < 2; i++) {
                    String path = c.getString(i);
                    if (path != null && !new File(path).delete()) {
                        Logger.warn(TAG, "could not delete " + path);
                    }
                }
            }
        } finally {
            CursorUtils.closeCursor(c);
        }
        ContentValues values = new ContentValues(2);
        values.putNull("Location");
        values.putNull("PartialLocation");
        context.getContentResolver().update(uri, values, null, null);
    }

    // ---- credentials ----

    /** Credentials are kept encoded (Base64 of the UTF-8 text) in the podcast row. */
    public static String encodeCredential(String value) {
        if (value == null) {
            return null;
        }
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeCredential(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void storeCredentials(Context context, long podcastId, String username, String password) {
        if (username == null && password == null) {
            return;
        }
        ContentValues values = new ContentValues(2);
        values.put("Username", encodeCredential(username));
        values.put("Password", encodeCredential(password));
        context.getContentResolver().update(NGPodcastStore.Podcasts.getPodcastUri(podcastId), values, null, null);
    }

    private static String[] readCredentials(Context context, long podcastId) {
        String[] result = new String[2];
        Cursor c = null;
        try {
            c = context.getContentResolver().query(NGPodcastStore.Podcasts.getPodcastUri(podcastId),
                    new String[]{"Username", "Password"}, null, null, null);
            if (c != null && c.moveToNext()) {
                result[0] = decodeCredential(c.getString(0));
                result[1] = decodeCredential(c.getString(1));
            }
        } catch (Exception e) {
            Logger.error(TAG, "error reading credentials", e);
        } finally {
            CursorUtils.closeCursor(c);
        }
        return result;
    }

    /** Asks the screen in front for a user name and password (PodcastBaseActivity shows the dialog). */
    private static void requestCredentials(Context context, long podcastId) {
        Intent intent = new Intent(BROADCAST_AUTH_REQUIRED);
        intent.putExtra("podcast_id", podcastId);
        intent.putExtra("podcast_title", QueryIds.queryString(context, NGPodcastStore.Podcasts.getPodcastUri(podcastId),
                "FullTitle", null, null, null, null));
        String username = readCredentials(context, podcastId)[0];
        if (!TextUtils.isEmpty(username)) {
            intent.putExtra("username", username);
        }
        sendBroadcast(context, intent);
    }

    // ---- scheduling ----

    /** Reads the subscribed feeds every "refresh interval" hours (setting) through the alarm manager. */
    public static void schedulePeriodicUpdate(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(context, PodcastUpdateService.class);
        intent.setAction(ACTION_UPDATE_SUBSCRIBED);
        intent.putExtra(EXTRA_SCHEDULED, true);
        PendingIntent pi = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long interval = Math.max(1, SettingsUtils.getPodcastRefreshInterval(context)) * 3600000L;
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, pi);
    }

    // ---- helpers ----

    private static void sendFeedUpdated(Context context, long podcastId) {
        Intent intent = new Intent(BROADCAST_FEED_UPDATED);
        intent.putExtra("podcast_id", podcastId);
        sendBroadcast(context, intent);
    }

    private static void sendBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void showError(final Context context, final String feedUrl, final Exception error) {
        final String message = context.getString(R.string.podcast_feed_error, feedUrl,
                error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
