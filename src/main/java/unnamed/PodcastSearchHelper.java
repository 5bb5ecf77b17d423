package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.providers.NGPodcastStore;
import com.valreVel.providers.PodcastProviderUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages of the podcast directory (a search or a category) fetched from the directory service and
 * stored in the podcast provider under a SearchHistory row, so that the Directory query
 * (SearchTerms=? or CategoryId=?) finds them.
 *
 * The service answers GET {base}podcasts/search?term=&offset=&limit= and
 * GET {base}podcasts/category/{id}?offset=&limit= with a JSON array of podcasts (feed_url, title,
 * description, image_url, author) or an object whose "results" holds that array. The base is the
 * setting "PodcastDirectoryUrl" when set, else the app's own API address.
 */
public final class PodcastSearchHelper {
    private static final String TAG = "PodcastSearchHelper";

    public static final String KEY_DIRECTORY_URL = "PodcastDirectoryUrl";
    public static final String DEFAULT_DIRECTORY_URL = "https://cf.tunebox.example/api/v1/";

    private PodcastSearchHelper() {
    }

    public static String getDirectoryUrl(Context context) {
        String url = SettingsStore.getString(context, KEY_DIRECTORY_URL, null);
        if (TextUtils.isEmpty(url)) {
            url = DEFAULT_DIRECTORY_URL;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Fetches one page of search results for term. Returns the number of podcasts on the page, 0
     * when nothing (more) matched, or a negative value when the directory could not be reached.
     */
    public static int countSearchMatches(Context context, String term, int offset, int limit) {
        JsonParams params = JsonParams.create()
                .put("term", term)
                .put("offset", String.valueOf(offset))
                .put("limit", String.valueOf(limit));
        return fetchPage(context, "podcasts/search", params, term, -1);
    }

    /** The same for one directory category. */
    public static int countCategoryItems(Context context, int categoryId, int offset, int limit) {
        JsonParams params = JsonParams.create()
                .put("offset", String.valueOf(offset))
                .put("limit", String.valueOf(limit));
        return fetchPage(context, "podcasts/category/" + categoryId, params, null, categoryId);
    }

    private static int fetchPage(Context context, String path, JsonParams params, String term, int categoryId) {
        try {
            WebserviceClient client = new WebserviceClient(context, getDirectoryUrl(context), 1);
            client.setMaxRedirects(3);
            WebserviceClient.Response response = client.getWithRetries(path, params);
            if (response == null || !response.isSuccess()) {
                Log.e(TAG, "directory error " + (response != null ? response.statusCode : -1) + " for " + path);
                return -1;
            }
            JSONArray items = parseItems(response.getText());
            if (items.length() == 0) {
                return 0;
            }
            long searchId = getSearchId(context, term, categoryId);
            if (searchId < 0) {
                return -1;
            }
            PodcastProviderUtil.insertPodcasts(context, items, searchId);
            return items.length();
        } catch (Exception e) {
            Log.e(TAG, "directory error for " + path, e);
            return -1;
        }
    }

    private static JSONArray parseItems(String text) throws Exception {
        String body = text != null ? text.trim() : "";
        if (body.startsWith("[")) {
            return new JSONArray(body);
        }
        JSONObject object = new JSONObject(body);
        JSONArray results = object.optJSONArray("results");
        return results != null ? results : new JSONArray();
    }

    /** The SearchHistory row of a search term or a category, created on first use. */
    private static long getSearchId(Context context, String term, int categoryId) {
        final String query = term != null ? term : "category:" + categoryId;
        final Uri uri = NGPodcastStore.SearchHistory.getContentUri();
        long id = QueryIds.queryLong(context, uri, NGPodcastStore.SearchHistory._ID, "Query=?",
                new String[]{query}, null, -1);
        if (id != -1) {
            return id;
        }
        ContentValues values = new ContentValues(3);
        values.put("Query", query);
        if (term != null) {
            values.put("SearchTerms", term);
        } else {
            values.put("CategoryId", categoryId);
        }
        values.put("DateAdded", System.currentTimeMillis());
        Uri inserted = context.getContentResolver().insert(uri, values);
        if (inserted == null) {
            Log.e(TAG, "could not store search " + query);
            return -1;
        }
        return Long.parseLong(inserted.getLastPathSegment());
    }
}
