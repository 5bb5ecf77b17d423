/*
 * Helpers that load podcast directory data through the URIs defined in NGPodcastStore.
 * insertPodcasts takes a JSON array of results and drops entries that lack a feed URL or title. It
 * splits the rest into podcasts already stored, matched by FeedUrl, and new rows to bulk insert;
 * searchId decides how each group is tagged. Related-podcast links are stored as unordered pairs:
 * addRelatedPodcasts maps feed URLs to row ids, and addRelatedPodcast checks the existing pairs
 * through getRelatedPodcastIds before inserting. getCategories builds a category table once and
 * returns it, pairing each id with icon and label resources.
 */
package com.valreVel.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.cloudPlayerPro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CursorUtils;
import unnamed.QueryIds;

public abstract class PodcastProviderUtil {
  private static final String LOGTAG = "NGPodcastProviderUtil";

  /**
   * Ties a numeric category id to a drawable resource and a string resource.
   */
  public static final class Category {
    public int id;
    public int iconResId;
    public int labelResId;

    public Category(int id, int iconResId, int labelResId) {
      this.id = id;
      this.iconResId = iconResId;
      this.labelResId = labelResId;
    }
  }

  /**
   * Filled lazily by getCategories, which only assigns it while holding the class lock.
   */
  public static Category[] categories;

  public static Category[] getCategories() {
    // The class lock ensures concurrent first calls build the array only once; the order of the
    // adds is the order callers receive.
    synchronized (PodcastProviderUtil.class) {
      if(categories == null) {
        final List<Category> list = new ArrayList<Category>();
        list.add(new Category(1301, R.drawable.podcast_category_arts, R.string.podcast_category_arts));
        list.add(new Category(1321, R.drawable.podcast_category_business, R.string.podcast_category_business));
        list.add(new Category(1303, R.drawable.podcast_category_comedy, R.string.podcast_category_comedy));
        list.add(new Category(1304, R.drawable.podcast_category_education, R.string.podcast_category_education));
        list.add(new Category(1323, R.drawable.podcast_category_games, R.string.podcast_category_games));
        list.add(new Category(1325, R.drawable.podcast_category_govt, R.string.podcast_category_govt));
        list.add(new Category(1307, R.drawable.podcast_category_health, R.string.podcast_category_health));
        list.add(new Category(1305, R.drawable.podcast_category_kids, R.string.podcast_category_kids));
        list.add(new Category(1310, R.drawable.podcast_category_music, R.string.podcast_category_music));
        list.add(new Category(1311, R.drawable.podcast_category_news, R.string.podcast_category_news));
        list.add(new Category(1314, R.drawable.podcast_category_religion, R.string.podcast_category_religion));
        list.add(new Category(1315, R.drawable.podcast_category_science, R.string.podcast_category_science));
        list.add(new Category(1324, R.drawable.podcast_category_culture, R.string.podcast_category_culture));
        list.add(new Category(1316, R.drawable.podcast_category_sports, R.string.podcast_category_sports));
        list.add(new Category(1318, R.drawable.podcast_category_tech, R.string.podcast_category_tech));
        list.add(new Category(1309, R.drawable.podcast_category_media, R.string.podcast_category_media));
        categories = list.toArray(new Category[list.size()]);
      }
    }
    return categories;
  }

  public static Long[] getRelatedPodcastIds(final ContentResolver r, final long podcastId) {
    Cursor c = null;
    try {
      final Uri uri = NGPodcastStore.RelatedPodcasts.getRelatedPodcastUri(podcastId);
      // A null projection returns every column, which is why the two id columns are then looked up
      // by name.
      c = r.query(uri, null, null, null, null);
      if(c == null)
        return null;
      // The array is sized from the row count, one related id per row.
      final Long[] ids = new Long[c.getCount()];
      final int col0 = c.getColumnIndex("Podcast1Id");
      final int col1 = c.getColumnIndex("Podcast2Id");
      int i = 0;
      while (c.moveToNext()) {
        // For podcastId 7, a row (7, 3) and a row (3, 7) both yield 3, so a pair counts whichever
        // way round it was stored.
        long id0 = c.getLong(col0);
        long id1 = c.getLong(col1);
        // a relation row may list the given podcast on either side
        ids[i++] = id0 == podcastId ? id1 : id0;
      }
      return ids;
    } catch(Exception ex) {
      Log.e(LOGTAG, "error getting related podcast ids", ex);
    } finally {
      CursorUtils.closeQuietly(c);
    }
    // Null means the query failed or gave no cursor; callers must tell this apart from an empty
    // array, which means no relations.
    return null;
  }

  public static void insertPodcasts(final Context context, JSONArray items, final long searchId) {
    final int size = items.length();
    final List<Long> ids = new ArrayList<Long>();
    final List<ContentValues> values = new ArrayList<ContentValues>(size);
    final Map<String, JSONArray> relatedPodcastItems = new HashMap<String, JSONArray>();
    String feedUrl, title, description, imageUri, author;
    long id;
    JSONObject item;
    final ContentResolver r = context.getContentResolver();
    for(int i = 0; i < size; ++i) {
      item = items.optJSONObject(i);
      if(item == null)
        continue;
      // Tries the snake_case key first, then the camelCase one; org.json's optString returns ""
      // when both are absent, so isEmpty catches a missing value.
      feedUrl = item.optString("feed_url", item.optString("feedUrl"));
      if(TextUtils.isEmpty(feedUrl)) {
        Log.e(LOGTAG, "missing feed_url: " + item.toString());
        continue;
      }
      title = item.optString("title", item.optString("collectionName"));
      if(TextUtils.isEmpty(title)) {
        Log.e(LOGTAG, "missing title: " + item.toString());
        continue;
      }
      description = item.optString("description");
      imageUri = item.optString("image_url", item.optString("artworkUrl600"));
      // normalizeAuthor turns null or "unknown" into "", so Author below is only stored when it
      // has a real value.
      author = normalizeAuthor(item.optString("author", item.optString("artistName")));
      // Whether a podcast already exists is decided by FeedUrl alone; -1 is the not-found
      // fallback.
      id = QueryIds.queryLong(context,
              NGPodcastStore.Podcasts.getContentUri(),
              NGPodcastStore.Podcasts._ID,
              "FeedUrl=?",
              new String[] { String.valueOf(feedUrl) },
              null,
              -1);
      // Existing podcasts are not rewritten; only their ids are collected, for the tagging below.
      if(id != -1) {
        Log.d(LOGTAG, "updating podcast: " + title);
        ids.add(id);
        continue;
      }
      final ContentValues v = new ContentValues();
      v.put("Title", title);
      v.put("Description", description);
      v.put("ImageUri", imageUri);
      v.put("FeedUrl", feedUrl);
      if(author.length() > 0) {
        v.put("Author", author);
      }
      // non-negative ids are search ids, -2 marks featured and -3 related podcasts
      if(searchId >= 0) {
        Log.d(LOGTAG, "inserting podcast: " + title);
        v.put("SearchId", searchId);
      } else if(searchId == -2) {
        Log.d(LOGTAG, "inserting featured podcast: " + title);
        v.put("Featured", 1);
      } else if(searchId == -3) {
        Log.d(LOGTAG, "inserting related podcast: " + title);
      }
      // For -3, or any negative value other than -2, the row carries neither SearchId nor
      // Featured.
      values.add(v);
    }
    if(ids.size() > 0) {
      // Links existing podcasts to the search through Directory rows, skipping pairs already
      // present, so repeating a search doesn't add duplicate links.
      if(searchId >= 0) {

        List<ContentValues> dup = new ArrayList<ContentValues>();
        for(int i = 0; i < ids.size(); ++i) {
          long podcastId = ids.get(i);
          long recordId = QueryIds.queryLong(context,
                  NGPodcastStore.Directory.getContentUri(),
                  NGPodcastStore.Directory._ID,
                  "SearchId=? AND PodcastId=?",
                  new String[] { String.valueOf(searchId), String.valueOf(podcastId) },
                  null,
                  -1);
          if(recordId == -1) {
            ContentValues v = new ContentValues(2);
            v.put("SearchId", searchId);
            v.put("PodcastId", podcastId);
            dup.add(v);
          }
        }
        if(dup.size() > 0) {
          int count = r.bulkInsert(NGPodcastStore.Directory.getContentUri(), (ContentValues[]) dup.toArray(new ContentValues[dup.size()]));
          Log.d(LOGTAG, "updated " + count + " podcasts");
        }
      } else if(searchId == -2) {
        ContentValues v = new ContentValues(1);
        v.put("Featured", 1);
        // Builds the IN list from the collected ids, e.g. ids 4 and 9 give "_id IN (4,9)"; with
        // -3, existing podcasts get no update at all.
        String selection = NGPodcastStore.Podcasts._ID + " IN (" + TextUtils.join(",", ids) + ")";
        int count = r.update(NGPodcastStore.Podcasts.getContentUri(), v, selection, null);
        Log.d(LOGTAG, "updated " + count + " podcasts with featured flag");
      }
    }
    if(values.size() > 0) {
      // New rows already carry their SearchId or Featured column, so they need no Directory entry
      // or follow-up update.
      int count = r.bulkInsert(NGPodcastStore.Podcasts.getContentUri(), (ContentValues[]) values.toArray(new ContentValues[values.size()]));
      Log.d(LOGTAG, "inserted " + count + " podcasts");
    }
    if(relatedPodcastItems.size() > 0) {
      // Entries are removed through the iterator, which is the allowed way to drop map entries
      // while walking it.
      Iterator<Map.Entry<String, JSONArray>> it = relatedPodcastItems.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, JSONArray> e = it.next();
        addRelatedPodcasts(context, e.getKey(), e.getValue());
        it.remove();
      }
    }
  }

  public static void addRelatedPodcast(final Context context, final long podcastId0, final long podcastId1) {
    // -1 is the not-found value from the FeedUrl lookups, so it is rejected up front; equal ids
    // would relate a podcast to itself.
    if(podcastId0 == -1 || podcastId1 == -1)
      throw new IllegalArgumentException("invalid podcast id(s)");
    if(podcastId0 == podcastId1)
      throw new IllegalArgumentException("podcast ids cannot be the same");
    final ContentResolver r = context.getContentResolver();
    final Long[] relatedPodcastIds = getRelatedPodcastIds(r, podcastId0);
    // If the existing pairs can't be read, nothing is inserted and the caller gets no error.
    if(relatedPodcastIds == null)
      return;
    List<Long> relatedPodcastsList = Arrays.asList(relatedPodcastIds);
    // Because getRelatedPodcastIds returns the other side of either orientation, this also catches
    // a pair stored as (podcastId1, podcastId0).
    if(relatedPodcastsList.contains(podcastId1))
      return;
    final Uri uri = NGPodcastStore.RelatedPodcasts.getContentUri();
    final ContentValues v = new ContentValues();
    v.put("Podcast1Id", podcastId0);
    v.put("Podcast2Id", podcastId1);
    // The pair is stored in the order given; readers handle either order.
    r.insert(uri, v);
  }

  public static void addRelatedPodcasts(final Context context, final String feedUrl, final JSONArray items) {
    final Uri uri = NGPodcastStore.Podcasts.getContentUri();
    long podcastId = QueryIds.queryLong(context,
            uri,
            NGPodcastStore.Podcasts._ID,
            "FeedUrl=?",
            new String[] { feedUrl },
            null,
            -1);
    // Unlike insertPodcasts, a missing podcast throws here, so the podcast and every related one
    // must be inserted before this is called.
    if(podcastId == -1)
      throw new IllegalStateException("podcast is missing");
    String relatedFeedUrl;
    JSONObject item;
    long relatedPodcastId;
    for(int i = 0; i < items.length(); ++i) {
      item = items.optJSONObject(i);
      if(item == null)
        continue;
      // Only the snake_case key is read here; there is no camelCase fallback as in insertPodcasts.
      relatedFeedUrl = item.optString("feed_url");
      if(TextUtils.isEmpty(relatedFeedUrl)) {
        Log.e(LOGTAG, "missing feed_url: " + item.toString());
        continue;
      }
      // Skipped before the lookup, because the same feed URL would give the same id and make
      // addRelatedPodcast throw.
      if(relatedFeedUrl.equals(feedUrl))
        continue;
      relatedPodcastId = QueryIds.queryLong(context,
              uri,
              NGPodcastStore.Podcasts._ID,
              "FeedUrl=?",
              new String[] { relatedFeedUrl },
              null,
              -1);
      // Throwing in the middle of the loop leaves the links added for earlier items in place.
      if(relatedPodcastId == -1)
        throw new IllegalStateException("related podcast is missing");
      addRelatedPodcast(context, podcastId, relatedPodcastId);
    }
  }

  public static String normalizeAuthor(String author) {
    // Both null and "unknown" in any letter case, e.g. "UNKNOWN", become ""; any other value is
    // returned unchanged.
    return author == null || "unknown".equalsIgnoreCase(author)
            ? "" : author;
  }
}
