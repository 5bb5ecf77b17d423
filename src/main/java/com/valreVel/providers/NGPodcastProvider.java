package com.valreVel.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.DefaultDatabaseErrorHandler;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.birbit.android.jobqueue.config.Configuration;
import com.valreVel.cloudPlayer.ArtworkUtils;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.util.SQLiteUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.feed.synd.SyndImage;
import com.rometools.rome.io.SyndFeedInput;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.xml.sax.InputSource;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import org.jdom2.Element;

import unnamed.AppLogger;
import unnamed.AppLoggerFactory;
import unnamed.BytesCipher;
import unnamed.CursorUtils;
import unnamed.FileUtils;
import unnamed.FormatUtils;
import unnamed.PremiumUtils;
import unnamed.QueryIds;
import unnamed.SettingsStore;
import unnamed.WebserviceClient;

/**
 * Content provider for the podcast database. Every database access runs under dbLock. Change
 * notifications, orphan cleanup, artwork refresh and cloud sync run as messages on handlerThread,
 * so that work stays off the caller's thread.
 */
public class NGPodcastProvider extends ContentProvider {
    public static final AppLogger log = AppLoggerFactory.getLogger("NGPodcastProvider");
    public static final UriMatcher uriMatcher = new UriMatcher(-1);
    public Handler handler = null;
    public HandlerThread handlerThread = null;
    /**
     * URIs waiting to be notified, guarded by their own monitor rather than dbLock. The set
     * collapses repeated URIs into one notification.
     */
    public HashSet<String> pendingNotifyUris = new HashSet<>();
    public JobManager jobManager = null;
    public Handler.Callback messageCallback = new MessageCallback();
    /**
     * Scratch buffer reused by applyTitlePair: index 0 receives the prefix and index 1 the
     * remaining title.
     */
    public final String[] titlePair = new String[2];

    /**
     * Records whether any WHERE fragment has been added, so that appendWhereClause knows whether
     * to join with AND.
     */
    public static final class WhereTrackingQueryBuilder extends SQLiteQueryBuilder {
        public boolean whereAppended = false;

        public boolean isWhereAppended() {
            return this.whereAppended;
        }

        @Override
        public void appendWhere(CharSequence charSequence) {
            super.appendWhere(charSequence);
            this.whereAppended = true;
        }

        @Override
        public void appendWhereEscapeString(String str) {
            super.appendWhereEscapeString(str);
            this.whereAppended = true;
        }
    }

    /**
     * A null where adds nothing. For example, after appendWhere("DownloadedCount> 0"), passing
     * "_id==5" gives "DownloadedCount> 0 AND (_id==5)".
     */
    public static void appendWhereClause(WhereTrackingQueryBuilder whereTrackingQueryBuilder, String where) {
        if (where != null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(whereTrackingQueryBuilder.isWhereAppended() ? " AND (" : "(");
            stringBuilder.append(where);
            stringBuilder.append(")");
            whereTrackingQueryBuilder.appendWhere(stringBuilder.toString());
        }
    }

    /**
     * Applies only to podcast and episode URIs (codes 1, 2, 6, 7). When splitTitle returns false,
     * the values are left unchanged.
     */
    public static void applyTitlePair(int match, ContentValues contentValues, String[] pair) {
        String prefixKey = "TitlePrefix";
        String titleKey = "Title";
        if (match != 1 && match != 2 && match != 6 && match != 7) {
            prefixKey = null;
            titleKey = null;
        }
        if (titleKey != null && prefixKey != null && contentValues.containsKey(titleKey)) {
            String asString = contentValues.getAsString(titleKey);
            if (FormatUtils.splitTitle(asString, pair)) {
                contentValues.put(titleKey, pair[1]);
                contentValues.put(prefixKey, pair[0]);
            }
        }
    }

    /**
     * baseTable picks the table that writes go to; otherwise the Detail table used for reads is
     * returned. Unknown codes, including -1 from an unmatched URI, throw IllegalStateException.
     * insert turns this into a null result, while update and delete let it propagate.
     */
    public static String tableFor(int match, boolean baseTable) {
        switch (match) {
            case 1:
            case 2:
            case 3:
            case 4:
                return baseTable ? "Podcast" : "PodcastDetail";
            case 5:
            case 8:
            case 9:
            case 10:
                return "Subscription";
            case 6:
            case 7:
            case 11:
            case 12:
                return baseTable ? "Episode" : "EpisodeDetail";
            case 13:
            case 14:
                return "RelatedPodcasts";
            case 15:
                return "Category";
            case 16:
                return baseTable ? "SearchResult" : "SearchResultDetail";
            case 17:
            case 18:
                return "SearchHistory";
            case 19:
                return "PropertyRecord";
            default:
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("no table for match=");
                stringBuilder.append(match);
                throw new IllegalStateException(stringBuilder.toString());
        }
    }

    public static String tableForMatch(int match) {
        return tableFor(match, false);
    }

    public static String tableForWrite(int match) {
        return tableFor(match, true);
    }

    @Override
    public boolean onCreate() {
        this.handlerThread = new HandlerThread("NGPodcastProvider");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper(), this.messageCallback);
        Context context = getContext();
        // One to three consumers for artwork jobs; idle consumers are kept for 120 seconds.
        this.jobManager = new JobManager(new Configuration.Builder(context).minConsumerCount(1).maxConsumerCount(3).loadFactor(3).consumerKeepAlive(120).build());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    /**
     * Runs the whole batch in one transaction. The insert, update and delete calls made by
     * super.applyBatch take dbLock again, which works because Java monitors are reentrant, and
     * they use the same connection, so they join this transaction. Any exception rolls back every
     * operation and returns null.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        synchronized (this.dbLock) {
            SQLiteDatabase database = getWritableDatabase();
            ContentProviderResult[] contentProviderResultArr = null;
            if (database == null) {
                return null;
            }
            database.beginTransaction();
            try {
                contentProviderResultArr = super.applyBatch(operations);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("NGPodcastProvider", "applyBatch error", e);
            } finally {
                database.endTransaction();
            }
            return contentProviderResultArr;
        }
    }

    /**
     * All rows go in one transaction. The count includes only rows for which insertRow returned a
     * URI.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        synchronized (this.dbLock) {
            SQLiteDatabase database = getWritableDatabase();
            int inserted = 0;
            if (database == null) {
                return 0;
            }
            database.beginTransaction();
            try {
                for (ContentValues values : valuesArray) {
                    if (insertRow(database, uri, values) != null) {
                        inserted++;
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                inserted = 0;
                Log.e("NGPodcastProvider", "bulkInsert error", e);
            } finally {
                database.endTransaction();
            }
            return inserted;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        synchronized (this.dbLock) {
            SQLiteDatabase database = getWritableDatabase();
            if (database == null) {
                return null;
            }
            try {
                return insertRow(database, uri, contentValues);
            } catch (Exception e) {
                Log.e("NGPodcastProvider", "insert error", e);
                return null;
            }
        }
    }

    /**
     * Inserts one row and then queues its side effects. Notifications and jobs are issued only
     * after a successful insert.
     */
    public final Uri insertRow(SQLiteDatabase database, Uri uri, ContentValues contentValues) {
        int match = uriMatcher.match(uri);
        Long searchId = null;
        // SearchId is not a Podcast column, so it has to be removed before the insert. Afterwards
        // it links the new podcast id to the search in the search result table.
        if (match == 1 && contentValues.containsKey("SearchId")) {
            searchId = (Long) contentValues.get("SearchId");
            contentValues.remove("SearchId");
        }
        applyTitlePair(match, contentValues, this.titlePair);
        long insert = database.insert(tableForWrite(match), null, contentValues);
        // SQLiteDatabase.insert returns -1 on failure. In that case no link row, job or
        // notification is produced.
        if (insert == -1) {
            return null;
        }
        if (searchId != null) {
            ContentValues searchValues = new ContentValues(2);
            searchValues.put("SearchId", searchId);
            searchValues.put("PodcastId", Long.valueOf(insert));
            database.insert(tableForWrite(16), null, searchValues);
        }
        // A new podcast with an image URL queues an artwork download, and a new subscription
        // pushes its feed URL to the cloud.
        if (match == 1) {
            String asString = contentValues.getAsString("ImageUri");
            if (!TextUtils.isEmpty(asString)) {
                this.jobManager.addJobInBackground(new ArtworkJob(insert, asString));
            }
        } else if (match == 8) {
            Long asLong = contentValues.getAsLong("PodcastId");
            if (asLong != null) {
                syncCloudPodcast(database, asLong.longValue());
            }
        }
        notifyChanges(uri, match, true);
        notifyRelatedChanges(match, contentValues);
        return ContentUris.withAppendedId(uri, insert);
    }

    /**
     * Turns the numeric path segment into a selection. Path segment 1 is the id, e.g.
     * "podcasts/42/episodes" has segments [podcasts, 42, episodes] and gives "PodcastId = 42". The
     * id comes from a # pattern, so parseLong sees digits only.
     */
    public final String buildIdSelection(Uri uri, int match) {
        if (match != 2 && match != 5 && match != 7 && match != 9 && match != 12 && match != 14 && match != 18) {
            return null;
        }
        long parseLong = Long.parseLong((String) uri.getPathSegments().get(1));
        if (match == 5) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("PodcastId = ");
            stringBuilder.append(parseLong);
            return stringBuilder.toString();
        } else if (match == 12) {
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append("PodcastId = ");
            stringBuilder2.append(parseLong);
            return stringBuilder2.toString();
        } else if (match != 14) {
            StringBuilder stringBuilder3 = new StringBuilder();
            stringBuilder3.append("_id==");
            stringBuilder3.append(parseLong);
            return stringBuilder3.toString();
        } else {
            StringBuilder stringBuilder4 = new StringBuilder();
            stringBuilder4.append("Podcast1Id = ");
            stringBuilder4.append(parseLong);
            stringBuilder4.append(" OR Podcast2Id = ");
            stringBuilder4.append(parseLong);
            return stringBuilder4.toString();
        }
    }

    /**
     * Adds match-specific filters, then the caller's selection. The "limit" query parameter
     * becomes the SQL LIMIT.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = uriMatcher.match(uri);
        if (match == -1) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("failed to match uri=");
            stringBuilder.append(uri.toString());
            Log.e("NGPodcastProvider", stringBuilder.toString());
            return null;
        }
        WhereTrackingQueryBuilder whereTrackingQueryBuilder = new WhereTrackingQueryBuilder();
        Cursor cursor = null;
        String queryParameter = uri.getQueryParameter("limit");
        if (match != 3) {
            if (match != 4) {
                if (match != 15) {
                    // For the bare propertyforkey URI the last segment is "propertyforkey" itself,
                    // so the key filter compares against that word.
                    if (match == 19) {
                        whereTrackingQueryBuilder.appendWhere("Key=");
                        // The key is escaped as an SQL string literal and is not passed as a bound
                        // argument.
                        whereTrackingQueryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
                    }
                } else {
                    // Categories are served from memory and never reach the database, so no
                    // notification URI is set on this cursor.
                    return buildCategoryCursor();
                }
            } else {
                whereTrackingQueryBuilder.appendWhere("DownloadedCount> 0");
            }
        } else {
            whereTrackingQueryBuilder.appendWhere("(SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0)");
        }
        whereTrackingQueryBuilder.setTables(tableForMatch(match));
        appendWhereClause(whereTrackingQueryBuilder, buildIdSelection(uri, match));
        synchronized (this.dbLock) {
            SQLiteDatabase database = getReadableDatabase();
            if (database != null) {
                cursor = whereTrackingQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder, queryParameter);
                if (cursor != null) {
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
            }
        }
        // The first query of subscribed podcasts by a signed-in premium user triggers a one-time
        // upload of subscriptions. Removing the pending message before posting means repeated
        // queries within 1 s produce one sync.
        if (match == 3) {
            Context context = getContext();
            if (PremiumUtils.hasPremium(context) && FirebaseAuth.getInstance().getCurrentUser() != null && !SettingsStore.getBoolean(context, "FirebasePodcastsSync", false)) {
                this.handler.removeMessages(4);
                this.handler.sendEmptyMessageDelayed(4, 1000);
            }
        }
        return cursor;
    }

    /**
     * Fixed category list. Icon and Name hold resource ids that the reader resolves; they are not
     * text.
     */
    public final Cursor buildCategoryCursor() {
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "Icon", "Name"});
        matrixCursor.addRow(new Integer[]{Integer.valueOf(1301), Integer.valueOf(R.drawable.podcast_category_arts), Integer.valueOf(R.string.podcast_category_arts)});
        matrixCursor.addRow(new Integer[]{Integer.valueOf(1321), Integer.valueOf(R.drawable.podcast_category_business), Integer.valueOf(R.string.podcast_category_business)});
        matrixCursor.addRow(new Integer[]{Integer.valueOf(1303), Integer.valueOf(R.drawable.podcast_category_comedy), Integer.valueOf(R.string.podcast_category_comedy)});
        matrixCursor.addRow(new Integer[]{Integer.valueOf(1304), Integer.valueOf(R.drawable.podcast_category_education), Integer.valueOf(R.string.podcast_category_education)});
        matrixCursor.addRow(new Integer[]{Integer.valueOf(1323), Integer.valueOf(R.drawable.podcast_category_games), Integer.valueOf(R.string.podcast_category_games)});
        matrixCursor.addRow(new Integer[]{Integer.valueOf(1325), Integer.valueOf(R.drawable.podcast_category_govt), Integer.valueOf(R.string.podcast_category_govt)});
        matrixCursor.addRow(new Integer[]{Integer.valueOf(1307), Integer.valueOf(R.drawable.podcast_category_health), Integer.valueOf(R.string.podcast_category_health)});
        matrixCursor.addRow(new Integer[]{Integer.valueOf(1305), Integer.valueOf(R.drawable.podcast_category_kids), Integer.valueOf(R.string.podcast_category_kids)});
        matrixCursor.addRow(new Integer[]{Integer.valueOf(1310), Integer.valueOf(R.drawable.podcast_category_music), Integer.valueOf(R.string.podcast_category_music)});
        matrixCursor.addRow(new Integer[]{Integer.valueOf(1311), Integer.valueOf(R.drawable.podcast_category_news), Integer.valueOf(R.string.podcast_category_news)});
        matrixCursor.addRow(new Integer[]{Integer.valueOf(1314), Integer.valueOf(R.drawable.podcast_category_religion), Integer.valueOf(R.string.podcast_category_religion)});
        matrixCursor.addRow(new Integer[]{Integer.valueOf(1315), Integer.valueOf(R.drawable.podcast_category_science), Integer.valueOf(R.string.podcast_category_science)});
        matrixCursor.addRow(new Integer[]{Integer.valueOf(1324), Integer.valueOf(R.drawable.podcast_category_culture), Integer.valueOf(R.string.podcast_category_culture)});
        matrixCursor.addRow(new Integer[]{Integer.valueOf(1316), Integer.valueOf(R.drawable.podcast_category_sports), Integer.valueOf(R.string.podcast_category_sports)});
        matrixCursor.addRow(new Integer[]{Integer.valueOf(1318), Integer.valueOf(R.drawable.podcast_category_tech), Integer.valueOf(R.string.podcast_category_tech)});
        matrixCursor.addRow(new Integer[]{Integer.valueOf(1309), Integer.valueOf(R.drawable.podcast_category_media), Integer.valueOf(R.string.podcast_category_media)});
        return matrixCursor;
    }

    /**
     * Podcast rows cannot be deleted through a URI. They are removed only by cleanupPodcasts once
     * nothing references them.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        if (match == 1 || match == 2) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("delete not supported for: ");
            stringBuilder.append(uri);
            throw new UnsupportedOperationException(stringBuilder.toString());
        }
        String tableForWrite = tableForWrite(match);
        String buildIdSelection = buildIdSelection(uri, match);
        // The id from the path always restricts the caller's selection and never widens it.
        if (buildIdSelection != null) {
            if (selection == null) {
                selection = buildIdSelection;
            } else {
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append(buildIdSelection);
                stringBuilder2.append(" AND (");
                stringBuilder2.append(selection);
                stringBuilder2.append(")");
                selection = stringBuilder2.toString();
            }
        }
        int deleted = 0;
        ArrayList<String> artworkPaths = null;
        synchronized (this.dbLock) {
            SQLiteDatabase database = getWritableDatabase();
            if (database == null) {
                return 0;
            }
            StringBuilder stringBuilder3;
            // podcasts are rejected above, so this artwork collection never runs
            if (match == 1 || match == 2) {
                Cursor cursor = null;
                try {
                    cursor = database.query(tableForMatch(match), new String[]{"ArtworkPath"}, selection, selectionArgs, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        artworkPaths = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            if (!cursor.isNull(0)) {
                                artworkPaths.add(cursor.getString(0));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("NGPodcastProvider", "error deleting images", e);
                } finally {
                    CursorUtils.close(cursor);
                }
            } else if (match == 5) {
                deleteCloudPodcast(database, Long.parseLong((String) uri.getPathSegments().get(1)));
            }
            deleted = database.delete(tableForWrite, selection, selectionArgs);
            stringBuilder3 = new StringBuilder();
            stringBuilder3.append("deleted ");
            stringBuilder3.append(deleted);
            stringBuilder3.append(" rows from ");
            stringBuilder3.append(tableForWrite);
            stringBuilder3.append(": ");
            stringBuilder3.append(selection);
            Log.d("NGPodcastProvider", stringBuilder3.toString());
        }
        if (deleted > 0) {
            // Clearing search history runs orphan cleanup, debounced to 500 ms.
            if (match == 17) {
                scheduleCleanup();
            }
            // Files are deleted after dbLock is released, and only when rows were actually
            // deleted.
            if (artworkPaths != null) {
                Iterator<String> it = artworkPaths.iterator();
                while (it.hasNext()) {
                    FileUtils.deleteFile(it.next());
                }
            }
            notifyChanges(uri, match, true);
            notifyAfterDelete(match, selection, selectionArgs);
        }
        return deleted;
    }

    public final SQLiteDatabase getWritableDatabase() {
        return getDatabase(true);
    }

    public final SQLiteDatabase getReadableDatabase() {
        return getDatabase(false);
    }

    /**
     * A database that cannot be opened is logged and returned as null. Every caller treats null as
     * "do nothing" and returns 0 or null.
     */
    public final SQLiteDatabase getDatabase(boolean writable) {
        try {
            return writable ? getOpenHelper().getWritableDatabase() : getOpenHelper().getReadableDatabase();
        } catch (Exception e) {
            Log.e("NGPodcastProvider", "error getting database", e);
            return null;
        }
    }

    /**
     * Updates rows, then triggers artwork download, cloud episode sync and notifications as
     * needed.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        applyTitlePair(match, contentValues, new String[2]);
        boolean imageChanged = false;
        String tableForWrite = tableForWrite(match);
        String buildIdSelection = buildIdSelection(uri, match);
        if (buildIdSelection != null) {
            if (selection == null) {
                selection = buildIdSelection;
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(buildIdSelection);
                stringBuilder.append(" AND (");
                stringBuilder.append(selection);
                stringBuilder.append(")");
                selection = stringBuilder.toString();
            }
        }
        // propertyforkey/<key> is narrowed to that key, combined with any caller selection.
        if (match == 19) {
            String keySelection = "Key=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
            if (selection == null) {
                selection = keySelection;
            } else {
                selection = keySelection + " AND (" + selection + ")";
            }
        }
        // FromCloud is a marker, not a column. It must be removed before the update reaches SQL.
        // When it is true, the change is not posted back to the cloud.
        Boolean asBoolean = contentValues.getAsBoolean("FromCloud");
        contentValues.remove("FromCloud");
        int update;
        synchronized (this.dbLock) {
            SQLiteDatabase database = getWritableDatabase();
            if (database == null) {
                return 0;
            }
            // For podcasts/#, the stored ImageUri is compared with the new one. A stored null
            // counts as changed. A query error counts as unchanged.
            if (match == 2 && contentValues.containsKey("ImageUri")) {
                Cursor cursor = null;
                try {
                    cursor = database.query(tableForMatch(match), new String[]{"ImageUri"}, selection, selectionArgs, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String string = cursor.getString(0);
                        imageChanged = string == null || !string.equals(contentValues.getAsString("ImageUri"));
                    }
                } catch (Exception e) {
                    Log.e("NGPodcastProvider", "error getting imageUri", e);
                    imageChanged = false;
                } finally {
                    CursorUtils.close(cursor);
                }
            }
            update = database.update(tableForWrite, contentValues, selection, selectionArgs);
        }
        if (update > 0) {
            // Artwork is fetched only when exactly one row changed. The id is read from the path,
            // which is valid because imageChanged is set only for podcasts/#.
            if (imageChanged && update == 1) {
                String asString2 = contentValues.getAsString("ImageUri");
                long parseLong = Long.parseLong((String) uri.getPathSegments().get(1));
                this.jobManager.addJobInBackground(new ArtworkJob(parseLong, asString2));
            }
            // Rating and play-position changes to episodes are handed to the handler thread for
            // cloud sync, after dbLock has been released.
            if ((match == 6 || match == 7) && ((asBoolean == null || !asBoolean.booleanValue()) && (contentValues.containsKey("Rating") || contentValues.containsKey("LastPlayPosition") || contentValues.containsKey("FurthestPlayPosition")))) {
                Handler handler = this.handler;
                handler.sendMessage(handler.obtainMessage(7, new Object[]{selection, selectionArgs, contentValues}));
            }
            notifyChanges(uri, match, false);
        }
        return update;
    }

    /**
     * Returns users/<uid>/podcasts, or null unless the user has premium and is signed in.
     */
    public final CollectionReference getCloudPodcasts(Context context) {
        if (!PremiumUtils.hasPremium(getContext())) {
            return null;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return null;
        }
        return FirebaseFirestore.getInstance().collection("users").document(user.getUid()).collection("podcasts");
    }

    /**
     * Creates a cloud document only when no document with this feed_url exists. The document id is
     * the encoded feed URL. The listeners and sendEpisodeUpdate address the same document by
     * encoding the URL the same way, so all three must stay in step.
     */
    public final void saveCloudPodcast(long podcastId, final String feedUrl) {
        final CollectionReference cloudPodcasts = getCloudPodcasts(getContext());
        if (cloudPodcasts != null) {
            cloudPodcasts.whereEqualTo("feed_url", feedUrl).get().addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        QuerySnapshot result = (QuerySnapshot) task.getResult();
                        if (result != null && result.isEmpty()) {
                            HashMap hashMap = new HashMap();
                            hashMap.put("feed_url", feedUrl);
                            String key = BytesCipher.encode(feedUrl);
                            cloudPodcasts.document(key).set(hashMap).addOnCompleteListener(new OnCompleteListener() {
                                @Override
                                public void onComplete(Task task) {
                                    if (!task.isSuccessful()) {
                                        Log.e("NGPodcastProvider", "error saving podcast", task.getException());
                                    }
                                }
                            });
                        }
                    } else {
                        Log.e("NGPodcastProvider", "error getting podcast", task.getException());
                    }
                }
            });
        }
    }

    /**
     * Deletes every cloud document whose feed_url matches. The work is asynchronous, and the local
     * delete does not wait for it or depend on its result.
     */
    public final void deleteCloudPodcast(SQLiteDatabase database, long podcastId) {
        if (PremiumUtils.hasPremium(getContext())) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                String queryFeedUrl = queryFeedUrl(database, podcastId);
                if (queryFeedUrl != null) {
                    FirebaseFirestore.getInstance().collection("users").document(user.getUid()).collection("podcasts").whereEqualTo("feed_url", queryFeedUrl).get().addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            if (task.isSuccessful()) {
                                QuerySnapshot result = (QuerySnapshot) task.getResult();
                                if (result != null && !result.isEmpty()) {
                                    for (DocumentSnapshot document : (List<DocumentSnapshot>) result.getDocuments()) {
                                        document.getReference().delete().addOnCompleteListener(new OnCompleteListener() {
                                            @Override
                                            public void onComplete(Task task) {
                                                if (task.isSuccessful()) {
                                                    Log.d("NGPodcastProvider", "podcast deleted");
                                                } else {
                                                    Log.e("NGPodcastProvider", "error deleting podcast", task.getException());
                                                }
                                            }
                                        });
                                    }
                                }
                            } else {
                                Log.e("NGPodcastProvider", "error getting podcast", task.getException());
                            }
                        }
                    });
                }
            }
        }
    }

    public final void syncCloudPodcast(SQLiteDatabase database, long podcastId) {
        if (PremiumUtils.hasPremium(getContext())) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                String queryFeedUrl = queryFeedUrl(database, podcastId);
                if (queryFeedUrl != null) {
                    saveCloudPodcast(podcastId, queryFeedUrl);
                }
            }
        }
    }

    /**
     * Reads from the Podcast base table. Returns null when the row is missing or the query fails.
     */
    public static String queryFeedUrl(SQLiteDatabase database, long podcastId) {
        Cursor cursor = null;
        try {
            cursor = database.query("Podcast", new String[]{"FeedUrl"}, "_id=?", new String[]{String.valueOf(podcastId)}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return null;
        } catch (Exception e) {
            Log.e("NGPodcastProvider", "error querying feed url", e);
            return null;
        } finally {
            CursorUtils.close(cursor);
        }
    }

    /**
     * Runs on the handler thread. Short keys r, l, f and u stand for Rating, LastPlayPosition,
     * FurthestPlayPosition and SourceUri, and must match CloudEpisodesListener. The queries go
     * back through the resolver into this provider.
     */
    public final void sendEpisodeUpdate(String selection, String[] selectionArgs, ContentValues contentValues) {
        Context context = getContext();
        final CollectionReference cloudPodcasts = getCloudPodcasts(context);
        if (cloudPodcasts == null) {
            return;
        }
        HashMap hashMap = new HashMap();
        if (contentValues.containsKey("Rating")) {
            hashMap.put("r", contentValues.getAsInteger("Rating"));
        }
        if (contentValues.containsKey("LastPlayPosition")) {
            hashMap.put("l", contentValues.getAsLong("LastPlayPosition"));
        }
        if (contentValues.containsKey("FurthestPlayPosition")) {
            hashMap.put("f", contentValues.getAsLong("FurthestPlayPosition"));
        }
        // Nothing to send when none of the three synced columns changed.
        if (hashMap.size() == 0) {
            return;
        }
        ContentResolver contentResolver = context.getContentResolver();
        Cursor query = null;
        try {
            query = contentResolver.query(NGPodcastStore.Episodes.contentUri, new String[]{"SourceUri", "PodcastId"}, selection, selectionArgs, null);
            // Only the first episode matching the selection is synced.
            if (query == null || !query.moveToFirst()) {
                return;
            }
            long podcastId = query.getLong(1);
            // only episodes of subscribed podcasts are synced
            if (QueryIds.count(context, NGPodcastStore.Subscriptions.getPodcastSubscriptionsUri(podcastId)) == 0) {
                return;
            }
            String sourceUri = query.getString(0);
            Cursor podcastCursor = null;
            try {
                podcastCursor = contentResolver.query(NGPodcastStore.Podcasts.getPodcastUri(podcastId), new String[]{"FeedUrl"}, null, null, null);
                if (podcastCursor != null && podcastCursor.moveToFirst()) {
                    hashMap.put("u", sourceUri);
                    // The merge keeps fields that this update does not include, e.g. setting only
                    // "r" leaves "l" and "f" in place.
                    cloudPodcasts.document(BytesCipher.encode(podcastCursor.getString(0))).collection("episodes").document(BytesCipher.encode(sourceUri)).set(hashMap, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            if (!task.isSuccessful()) {
                                NGPodcastProvider.log.e("error saving episode", task.getException());
                            }
                        }
                    });
                }
            } catch (Exception e) {
                log.e("error querying podcast", e);
            } finally {
                CursorUtils.close(podcastCursor);
            }
        } catch (Exception e2) {
            log.e("error querying episode", e2);
        } finally {
            CursorUtils.close(query);
        }
    }

    /**
     * Each write schedules notifications for the URIs whose results it can change. inserted
     * matters only for subscription codes, where a new subscription also changes podcast and
     * directory listings.
     */
    public final void notifyChanges(Uri uri, int match, boolean inserted) {
        switch (match) {
            // A podcast insert skips its own URI and reaches the podcast and directory
            // notifications after the switch.
            case 1:
                break;
            case 2:
                scheduleChangeNotify(uri);
                break;
            case 5:
            case 9:
                scheduleChangeNotify(uri);
                // falls through to the subscription notifications
            case 8:
                scheduleChangeNotify(NGPodcastStore.Subscriptions.getContentUri());
                if (inserted) {
                    scheduleChangeNotify(NGPodcastStore.Podcasts.getContentUri());
                    scheduleChangeNotify(NGPodcastStore.Directory.getContentUri());
                }
                return;
            case 6:
                scheduleChangeNotify(NGPodcastStore.Episodes.getContentUri());
                scheduleChangeNotify(NGPodcastStore.Podcasts.getContentUri());
                scheduleChangeNotify(NGPodcastStore.Directory.getContentUri());
                return;
            case 7:
            case 12:
                scheduleChangeNotify(uri);
                scheduleChangeNotify(NGPodcastStore.Episodes.getContentUri());
                scheduleChangeNotify(NGPodcastStore.Podcasts.getContentUri());
                scheduleChangeNotify(NGPodcastStore.Directory.getContentUri());
                return;
            case 17:
            case 18:
                scheduleChangeNotify(NGPodcastStore.Directory.getContentUri());
                return;
            default:
                return;
        }
        scheduleChangeNotify(NGPodcastStore.Podcasts.getContentUri());
        scheduleChangeNotify(NGPodcastStore.Directory.getContentUri());
    }

    /**
     * A new episode or subscription also notifies its parent podcast URI.
     */
    public final void notifyRelatedChanges(int match, ContentValues contentValues) {
        if (match != 6) {
            if (match == 8 && contentValues.containsKey("PodcastId")) {
                scheduleChangeNotify(NGPodcastStore.Podcasts.getPodcastUri(contentValues.getAsLong("PodcastId").longValue()));
            }
            return;
        }
        if (contentValues.containsKey("PodcastId")) {
            scheduleChangeNotify(NGPodcastStore.Podcasts.getPodcastUri(contentValues.getAsLong("PodcastId").longValue()));
        }
    }

    /**
     * Deleting at podcast level also notifies episode listings.
     */
    public final void notifyAfterDelete(int match, String selection, String[] selectionArgs) {
        if (match == 1 || match == 2 || match == 3) {
            scheduleChangeNotify(NGPodcastStore.Episodes.getContentUri());
        }
    }

    /**
     * Debounces notifications. Each call pushes delivery back to 250 ms after the latest call, so
     * a burst of changes produces one notifyChange per distinct URI once writes pause.
     */
    public final void scheduleChangeNotify(Uri uri) {
        synchronized (this.pendingNotifyUris) {
            String uriString = uri.toString();
            if (!this.pendingNotifyUris.contains(uriString)) {
                this.pendingNotifyUris.add(uriString);
            }
        }
        this.handler.removeMessages(1);
        this.handler.sendEmptyMessageDelayed(1, 250);
    }

    /**
     * Several cleanup requests within 500 ms produce one run.
     */
    public final void scheduleCleanup() {
        this.handler.removeMessages(2);
        this.handler.sendEmptyMessageDelayed(2, 500);
    }

    /**
     * Removes podcasts that have no subscriptions, downloads or downloads in progress, and that
     * are neither search results nor featured. This runs under dbLock but without a transaction.
     */
    public final void cleanupPodcasts() {
        synchronized (this.dbLock) {
            Cursor cursor = null;
            try {
                SQLiteDatabase database = getWritableDatabase();
                if (database == null) {
                    return;
                }
                String tableForMatch = tableForMatch(1);
                cursor = database.query(tableForMatch, new String[]{"_id"}, "(NOT (SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0)) AND SearchResultCount=0 AND Featured=0", null, null, null, null);
                if (cursor == null || cursor.getCount() == 0) {
                    return;
                }
                ArrayList<Long> podcastIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    long podcastId = cursor.getLong(0);
                    podcastIds.add(Long.valueOf(podcastId));
                    String[] idArgs = new String[]{String.valueOf(podcastId)};
                    Cursor episodeCursor = null;
                    try {
                        String episodeTable = tableForWrite(6);
                        episodeCursor = database.query(episodeTable, new String[]{"_id"}, "PodcastId=?", idArgs, null, null, null);
                        if (episodeCursor != null && episodeCursor.getCount() > 0) {
                            // Episode ids are collected before the delete so that each episode URI
                            // can still be notified afterwards.
                            ArrayList<Long> episodeIds = new ArrayList<>();
                            while (episodeCursor.moveToNext()) {
                                episodeIds.add(Long.valueOf(episodeCursor.getLong(0)));
                            }
                            database.delete(episodeTable, "PodcastId=?", idArgs);
                            Iterator<Long> it = episodeIds.iterator();
                            while (it.hasNext()) {
                                scheduleChangeNotify(NGPodcastStore.Episodes.getEpisodeUri(it.next().longValue()));
                            }
                        }
                    } catch (Exception e) {
                        Log.e("NGPodcastProvider", "episodes cleanup error", e);
                    } finally {
                        CursorUtils.close(episodeCursor);
                    }
                    // The counts said there were no subscriptions. Any row deleted here means the
                    // counts and the table disagreed.
                    if (database.delete(tableForWrite(8), "PodcastId=?", idArgs) > 0) {
                        Log.w("NGPodcastProvider", "podcast(s) deleted while still having active subscriptions");
                    }
                }
                // This must use the same condition as the query above, so that exactly the
                // podcasts already emptied of episodes are deleted.
                database.delete(tableForMatch, "(NOT (SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0)) AND SearchResultCount=0 AND Featured=0", null);
                Iterator<Long> it2 = podcastIds.iterator();
                while (it2.hasNext()) {
                    scheduleChangeNotify(NGPodcastStore.Podcasts.getPodcastUri(it2.next().longValue()));
                }
            } catch (Exception e2) {
                Log.e("NGPodcastProvider", "podcasts cleanup error", e2);
            } finally {
                CursorUtils.close(cursor);
            }
        }
    }

    /**
     * One-time upload of every subscribed feed. Reads happen under dbLock, and cloud calls happen
     * after it is released. The flag is set once the saves are issued; their completion is not
     * awaited.
     */
    public final void runFirebaseSync(Context context) {
        ArrayList<Pair> arrayList = new ArrayList<>();
        synchronized (this.dbLock) {
            SQLiteDatabase database = getReadableDatabase();
            if (database == null) {
                return;
            }
            Cursor query = null;
            try {
                query = database.query(tableForMatch(3), new String[]{"_id", "FeedUrl"}, "SubscriptionCount> 0", null, null, null, null);
                if (query == null) {
                    return;
                }
                while (query.moveToNext()) {
                    arrayList.add(new Pair(Long.valueOf(query.getLong(0)), query.getString(1)));
                }
            } catch (Exception e) {
                Log.e("NGPodcastProvider", "firebase sync error", e);
                return;
            } finally {
                CursorUtils.close(query);
            }
        }
        Iterator<Pair> it = arrayList.iterator();
        while (it.hasNext()) {
            Pair pair = it.next();
            saveCloudPodcast(((Long) pair.first).longValue(), (String) pair.second);
        }
        SettingsStore.putBoolean(context, "FirebasePodcastsSync", true);
    }

    /**
     * Created lazily. Every shown caller reaches this through getDatabase under dbLock, which
     * keeps a single helper.
     */
    public final SQLiteOpenHelper getOpenHelper() {
        if (this.openHelper == null) {
            this.openHelper = new DatabaseHelper(getContext(), new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase database) {
                    // The default handler removes the corrupt database file, so the next open
                    // creates a new one.
                    new DefaultDatabaseErrorHandler().onCorruption(database);
                    Log.d("NGPodcastProvider", "onCorruption");
                }
            });
        }
        return this.openHelper;
    }

    static {
        String authority = NGPodcastStore.AUTHORITY;
        uriMatcher.addURI(authority, "podcasts/subscribed", 3);
        uriMatcher.addURI(authority, "podcasts/downloaded", 4);
        uriMatcher.addURI(authority, "podcasts/#/episodes", 12);
        uriMatcher.addURI(authority, "podcasts/#/subscriptions", 5);
        uriMatcher.addURI(authority, "podcasts/#", 2);
        uriMatcher.addURI(authority, "podcasts", 1);
        uriMatcher.addURI(authority, "episodes/search/*", 11);
        uriMatcher.addURI(authority, "episodes/#", 7);
        uriMatcher.addURI(authority, "episodes", 6);
        uriMatcher.addURI(authority, "subscriptions/#", 9);
        uriMatcher.addURI(authority, "subscriptions", 8);
        uriMatcher.addURI(authority, "directory/categories", 15);
        uriMatcher.addURI(authority, "directory", 16);
        uriMatcher.addURI(authority, "searchhistory/#", 18);
        uriMatcher.addURI(authority, "searchhistory", 17);
        uriMatcher.addURI(authority, "propertyforkey", 19);
        uriMatcher.addURI(authority, "propertyforkey/*", 19);
        uriMatcher.addURI(authority, "relatedpodcasts", 13);
        uriMatcher.addURI(authority, "relatedpodcasts/#", 14);
    }

    /**
     * Guards every database access and the creation of openHelper.
     */
    public Object dbLock = new Object();
    public SQLiteOpenHelper openHelper = null;

    /**
     * Message codes: 1 flush notifications, 2 orphan cleanup, 3 refresh artwork, 4 first cloud
     * upload, 6 apply a batch, 7 sync an episode update. All of them run on handlerThread.
     */
    class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            Context context = NGPodcastProvider.this.getContext();
            switch (message.what) {
                case 1:
                    ContentResolver contentResolver = context.getContentResolver();
                    // Holding the set's lock while notifying makes scheduleChangeNotify wait, so a
                    // URI added during the flush is never cleared without being sent.
                    synchronized (NGPodcastProvider.this.pendingNotifyUris) {
                        Iterator<String> it = NGPodcastProvider.this.pendingNotifyUris.iterator();
                        while (it.hasNext()) {
                            String uriString = it.next();
                            Log.d("NGPodcastProvider", "notifyChange: " + uriString);
                            contentResolver.notifyChange(Uri.parse(uriString), null);
                        }
                        NGPodcastProvider.this.pendingNotifyUris.clear();
                    }
                    break;
                case 2:
                    NGPodcastProvider.this.cleanupPodcasts();
                    break;
                case 3:
                    // Queues artwork downloads again for every podcast in the library; this is
                    // posted after a schema upgrade.
                    HashMap imageUris = QueryIds.queryIdMap(context, NGPodcastStore.Podcasts.getContentUri(), "ImageUri", "(SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0)", null, null);
                    if (imageUris != null) {
                        Iterator it2 = imageUris.keySet().iterator();
                        while (it2.hasNext()) {
                            Long podcastId = (Long) it2.next();
                            String imageUri = (String) imageUris.get(podcastId);
                            if (imageUri != null) {
                                NGPodcastProvider.this.jobManager.addJobInBackground(new ArtworkJob(podcastId.longValue(), imageUri));
                            }
                        }
                    }
                    break;
                case 4:
                    NGPodcastProvider.this.runFirebaseSync(context);
                    break;
                case 6:
                    try {
                        // Goes through the resolver, so the whole list runs in applyBatch's single
                        // transaction.
                        context.getContentResolver().applyBatch(NGPodcastStore.AUTHORITY, (ArrayList) message.obj);
                        break;
                    } catch (Exception e) {
                        NGPodcastProvider.log.e("apply error", e);
                        break;
                    }
                case 7:
                    Object[] objArr = (Object[]) message.obj;
                    NGPodcastProvider.this.sendEpisodeUpdate((String) objArr[0], (String[]) objArr[1], (ContentValues) objArr[2]);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Schema version 5. onCreate and onOpen both run the same schema file, so every statement in
     * it must succeed when the objects already exist.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        public Context appContext;

        public DatabaseHelper(Context context, DatabaseErrorHandler databaseErrorHandler) {
            super(context, "DtPodcastDatabase.sqlite3", null, 5, databaseErrorHandler);
            this.appContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            Log.d("NGPodcastProvider", "onCreate called");
            if (!SQLiteUtils.executeSqlFile(this.appContext, database, "sql/podcast_v1.sql")) {
                throw new SQLiteException("could not create db from schema file");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("onUpgrade oldVersion=");
            stringBuilder.append(oldVersion);
            stringBuilder.append(", newVersion=");
            stringBuilder.append(newVersion);
            Log.d("NGPodcastProvider", stringBuilder.toString());
            // Posted to the handler rather than run inline. The artwork refresh queries through
            // the resolver, which has to wait until this open finishes.
            NGPodcastProvider.this.handler.sendEmptyMessage(3);
        }

        /**
         * Overriding this stops SQLiteOpenHelper from throwing on a downgrade. A file with a newer
         * version opens with its data unchanged.
         */
        @Override
        public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        }

        @Override
        public void onOpen(SQLiteDatabase database) {
            Log.d("NGPodcastProvider", "onOpen called");
            String str = "Podcast";
            // Adds these columns to Podcast tables created before they existed, ahead of the
            // schema file.
            SQLiteUtils.addColumn(database, str, "NextUpdate", "DATETIME");
            SQLiteUtils.addColumn(database, str, "ArtworkPath", "TEXT");
            if (!SQLiteUtils.executeSqlFile(this.appContext, database, "sql/podcast_v1.sql")) {
                throw new SQLiteException("could not refresh db schema");
            }
            if (SQLiteUtils.hasColumnConstraint(database, "Episode", "SourceUri", "UNIQUE")) {
                String createSql = SQLiteUtils.getCreateTableSql(database, "Episode");
                // 40 and 41 are the character codes of '(' and ')'. For "CREATE TABLE Episode (a,
                // b)" the text between them is "a, b".
                int indexOf = createSql.indexOf(40);
                int lastIndexOf = createSql.lastIndexOf(41);
                if (indexOf != -1 && lastIndexOf != -1) {
                    // rebuild the table from its column definitions without the UNIQUE constraint
                    String columns = createSql.substring(indexOf + 1, lastIndexOf).trim();
                    SQLiteUtils.rebuildTable(database, "Episode", columns.replace("SourceUri TEXT NOT NULL UNIQUE", "SourceUri TEXT NOT NULL"));
                } else {
                    NGPodcastProvider.log.i("failed to remove UNIQUE constraint on SourceUri: " + createSql);
                }
            }
            // Orphan cleanup runs on every open, 500 ms later on the handler thread.
            NGPodcastProvider.this.scheduleCleanup();
        }
    }

    /**
     * Downloads a podcast's artwork and records the saved path. It needs network, and a failure is
     * never retried.
     */
    public static class ArtworkJob extends Job {
        private String mArtworkUri;
        private long mPodcastId;

        @Override
        public void onAdded() {
        }

        @Override
        public void onCancel(int cancelReason, Throwable throwable) {
        }

        public ArtworkJob(long mPodcastId, String mArtworkUri) {
            super(new Params(0).requireNetwork());
            this.mPodcastId = mPodcastId;
            this.mArtworkUri = mArtworkUri;
        }

        @Override
        public void onRun() throws IOException {
            Context applicationContext = getApplicationContext();
            try {
                saveArtwork(applicationContext);
            } catch (FileNotFoundException unused) {
                // the stored artwork url is gone, look up a current one in the feed
                Uri podcastUri = NGPodcastStore.Podcasts.getPodcastUri(this.mPodcastId);
                String feedUrl = QueryIds.queryString(applicationContext, podcastUri, "FeedUrl", null, null, null, null);
                // Follows at most 3 redirects when fetching the feed.
                WebserviceClient.Response response = new WebserviceClient(applicationContext, feedUrl).setMaxRedirects(3).get();
                if (response != null && response.isSuccess()) {
                    String imageUrl = null;
                    String text = response.getText();
                    try {
                        SyndFeedInput input = new SyndFeedInput();
                        new InputSource(feedUrl);
                        SyndFeed build = input.build(new StringReader(text));
                        List foreignMarkup = build.getForeignMarkup();
                        if (foreignMarkup != null) {
                            Iterator it = foreignMarkup.iterator();
                            while (it.hasNext()) {
                                Element element = (Element) it.next();
                                // An <image href> in the feed's foreign markup takes precedence.
                                // The channel image is used only when no usable href is found.
                                if ("image".equals(element.getName())) {
                                    imageUrl = element.getAttributeValue("href");
                                    break;
                                }
                            }
                        }
                        if (TextUtils.isEmpty(imageUrl)) {
                            SyndImage image = build.getImage();
                            if (image != null) {
                                imageUrl = image.getUrl();
                            }
                        }
                    } catch (Exception e2) {
                        Log.e("NGPodcastProvider", "error parsing " + feedUrl, e2);
                    }
                    // Saving a new ImageUri makes update() queue a fresh ArtworkJob. Requiring a
                    // different URL stops a failing URL from queueing itself again.
                    if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equals(this.mArtworkUri)) {
                        ContentValues contentValues = new ContentValues(1);
                        contentValues.put("ImageUri", imageUrl);
                        applicationContext.getContentResolver().update(podcastUri, contentValues, null, null);
                    }
                }
            }
        }

        @Override
        public RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
            return RetryConstraint.CANCEL;
        }

        /**
         * Decodes the image and writes all artwork sizes under a new random name. The old file is
         * deleted only after exactly one podcast row points at the new path.
         */
        public final void saveArtwork(Context context) throws IOException {
            InputStream inputStream = null;
            Bitmap bitmap = null;
            try {
                inputStream = new URL(this.mArtworkUri).openStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
                ArtworkUtils.Companion companion = ArtworkUtils.Companion;
                File artworkFileFor = companion.artworkFileFor(context, UUID.randomUUID().toString());
                ArtworkUtils.Companion.SaveResult saveBitmapSizes = companion.saveBitmapSizes(bitmap, artworkFileFor, companion.getArtworkSizes(context));
                if (saveBitmapSizes == null || !saveBitmapSizes.getSuccess()) {
                    Log.e("NGPodcastProvider", "error saving artwork for " + this.mPodcastId);
                } else {
                    Uri podcastUri = NGPodcastStore.Podcasts.getPodcastUri(this.mPodcastId);
                    // The old path is read before the update, which overwrites it.
                    String oldArtworkPath = QueryIds.queryString(context, podcastUri, "ArtworkPath", null, null, null, null);
                    ContentValues contentValues = new ContentValues(1);
                    contentValues.put("ArtworkPath", artworkFileFor.getPath());
                    if (context.getContentResolver().update(podcastUri, contentValues, null, null) == 1) {
                        Log.d("NGPodcastProvider", "saved artwork for " + this.mPodcastId + " : " + this.mArtworkUri);
                        if (!TextUtils.isEmpty(oldArtworkPath)) {
                            FileUtils.deleteFile(oldArtworkPath);
                        }
                    }
                }
            } catch (OutOfMemoryError e2) {
                Log.e("NGPodcastProvider", "oom downloading artwork", e2);
            } finally {
                CursorUtils.closeStream(inputStream);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Mirrors the user's cloud podcast list. An added feed gets an episode listener, and a removed
     * feed is unsubscribed locally.
     */
    public static class CloudPodcastsListener implements EventListener {
        public Context context;
        public boolean skipEpisodeListeners;
        public HashMap episodeListeners;
        public CloudEpisodesListener episodesListener;

        public CloudPodcastsListener(Context context, boolean skipEpisodeListeners) {
            this.context = context;
            this.skipEpisodeListeners = skipEpisodeListeners;
            this.episodeListeners = new HashMap<>();
            this.episodesListener = new CloudEpisodesListener(context);
        }

        @Override
        public void onEvent(Object value, FirebaseFirestoreException error) {
            handleSnapshot((QuerySnapshot) value, error);
        }

        public void handleSnapshot(QuerySnapshot snapshot, FirebaseFirestoreException error) {
            if (error != null) {
                Log.e("NGPodcastProvider", "podcasts onEvent error", error);
                return;
            }
            // Snapshots that still carry this device's unconfirmed writes are ignored, so local
            // saves do not echo back into the service.
            if (snapshot.getMetadata().hasPendingWrites()) {
                return;
            }
            for (DocumentChange change : (List<DocumentChange>) snapshot.getDocumentChanges()) {
                DocumentSnapshot document = change.getDocument();
                String feedUrl = document.getString("feed_url");
                if (feedUrl == null) {
                    continue;
                }
                switch (change.getType()) {
                    case ADDED:
                        if (!skipEpisodeListeners) {
                            synchronized (episodeListeners) {
                                String key = BytesCipher.encode(feedUrl);
                                // Listeners are keyed by the encoded feed URL, so an already
                                // listened feed never gets a second listener.
                                if (!episodeListeners.containsKey(key)) {
                                    episodeListeners.put(key, document.getReference().getParent().document(key).collection("episodes").addSnapshotListener(episodesListener));
                                }
                            }
                        }
                        continue;
                    case REMOVED: {
                        synchronized (episodeListeners) {
                            ListenerRegistration registration = (ListenerRegistration) episodeListeners.remove(BytesCipher.encode(feedUrl));
                            if (registration != null) {
                                registration.remove();
                            }
                        }
                        Intent intent = new Intent(context, PodcastUpdateService.class);
                        intent.setAction("com.valreVel.podcast.unsubscribe");
                        intent.putExtra("podcast_url", feedUrl);
                        try {
                            // On newer Android versions, starting a service from the background
                            // throws IllegalStateException. The request is then logged and
                            // dropped.
                            context.startService(intent);
                        } catch (IllegalStateException e) {
                            Log.e("NGPodcastProvider", "service error", e);
                        }
                        continue;
                    }
                    default:
                        continue;
                }
            }
            // Every processed snapshot asks the service to subscribe to all listed feeds,
            // including snapshots that only removed feeds.
            ArrayList<String> feedUrls = new ArrayList<>();
            for (DocumentSnapshot document : (List<DocumentSnapshot>) snapshot.getDocuments()) {
                String feedUrl = document.getString("feed_url");
                if (feedUrl != null) {
                    feedUrls.add(feedUrl);
                }
            }
            if (feedUrls.size() > 0) {
                Intent intent = new Intent(context, PodcastUpdateService.class);
                intent.setAction("com.valreVel.podcast.subscribe");
                intent.putExtra("podcast_urls", feedUrls);
                intent.putExtra("restoreFromCloud", true);
                try {
                    context.startService(intent);
                } catch (IllegalStateException e) {
                    Log.e("NGPodcastProvider", "service error", e);
                }
            }
        }

        /**
         * Stops and forgets all episode listeners.
         */
        public void removeEpisodeListeners() {
            synchronized (episodeListeners) {
                for (ListenerRegistration registration : (Collection<ListenerRegistration>) episodeListeners.values()) {
                    registration.remove();
                }
                episodeListeners.clear();
            }
        }
    }

    /**
     * Applies cloud rating and play-position changes to local episodes. It matches episodes by
     * SourceUri, so it updates every episode that shares that URI.
     */
    public static class CloudEpisodesListener implements EventListener {
        public Context context;

        public CloudEpisodesListener(Context context) {
            this.context = context;
        }

        @Override
        public void onEvent(Object value, FirebaseFirestoreException error) {
            handleSnapshot((QuerySnapshot) value, error);
        }

        public void handleSnapshot(QuerySnapshot snapshot, FirebaseFirestoreException error) {
            if (error != null) {
                Log.e("NGPodcastProvider", "episodes onEvent error", error);
                return;
            }
            if (snapshot.getMetadata().hasPendingWrites()) {
                return;
            }
            for (DocumentChange change : (List<DocumentChange>) snapshot.getDocumentChanges()) {
                switch (change.getType()) {
                    case ADDED:
                    case MODIFIED: {
                        DocumentSnapshot document = change.getDocument();
                        String sourceUri = document.getString("u");
                        ContentValues values = new ContentValues();
                        if (document.contains("r")) {
                            values.put("Rating", document.getLong("r"));
                        }
                        if (document.contains("f")) {
                            values.put("FurthestPlayPosition", document.getLong("f"));
                        }
                        if (document.contains("l")) {
                            values.put("LastPlayPosition", document.getLong("l"));
                        }
                        if (values.size() > 0) {
                            // marks the update so it is not sent back to the cloud
                            values.put("FromCloud", Boolean.TRUE);
                            try {
                                context.getContentResolver().update(NGPodcastStore.Episodes.contentUri, values, "SourceUri=?", new String[]{sourceUri});
                            } catch (Exception e) {
                                NGPodcastProvider.log.e("error updating episode", e);
                            }
                        }
                        continue;
                    }
                    default:
                        continue;
                }
            }
        }
    }
}
