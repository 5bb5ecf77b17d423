/*
 * Wraps a radio-station directory web API. It builds a Retrofit client against a base address and
 * partner id that settings can override, browses and searches stations, describes single stations,
 * and turns a station into a playable media item whose tune address is resolved with OkHttp,
 * following up to three playlist hops. Favorite station ids are kept as a string set in local
 * settings. A heart rating updates that set and sends a local broadcast, and for premium signed-in
 * users also writes to a per-user Firestore collection; StationsListener merges that collection
 * back into the local set. The overrides only apply once useSettingsOf has stored a context, which
 * the media domain constructor and the browse entry points do.
 */
package com.valreVel.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.cloudPlayer.PlayQueue;
import com.valreVel.cloudPlayerPro.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.QuerySnapshot;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;
import unnamed.TextCodec;
import unnamed.SettingsStore;
import unnamed.BaseItemProvider;
import unnamed.MediaItem;
import unnamed.InstallInfo;
import unnamed.BytesCipher;
import unnamed.PremiumUtils;

public abstract class RadioTimeHelper {

    /**
     * The directory's address: the setting "RadioDirectoryUrl" when set (e.g. the local stand-in
     * "http://127.0.0.1:8091"), else the code's own value.
     */
    public static String getBaseUrl() {
        // With no stored context, no setting is read; an unset or empty setting also falls back to
        // the built-in address.
        String url = settingsContext != null ? SettingsStore.getString(settingsContext, "RadioDirectoryUrl", null) : null;
        return !TextUtils.isEmpty(url) ? url : BASE_URL;
    }

    /** Application context for reading the directory settings; kept by the entry points below. */
    public static volatile Context settingsContext = null;

    /**
     * Prefers the application context so the static field does not keep a shorter-lived context
     * alive; a null argument leaves the previous value in place.
     */
    public static void useSettingsOf(Context context) {
        if (context != null) {
            settingsContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * Built-in directory address, decoded once when the class loads and used whenever no setting
     * overrides it.
     */
    public static final String BASE_URL = TextCodec.decode("aHR0cHM6Ly9vcG1sLnJhZGlvdGltZS5jb20=");
    /**
     * Each fixed query string asks for JSON and limits stream formats to aac, mp3 and wma. The
     * paths begin with "/", so Retrofit resolves them against the host root of the base address.
     */
    public interface RadioApi {
        @GET("/Browse.ashx?render=json&filter=s&formats=aac,mp3,wma")
        Call<BrowseResult> browseRoot(@Query("partnerId") String partnerId, @Query("locale") String locale, @Query("latlon") String latlon);

        @GET("/Search.ashx?render=json&types=station&formats=aac,mp3,wma")
        Call<BrowseResult> searchStations(@Query("partnerId") String partnerId, @Query("serial") String serial, @Query("query") String query);

        @GET("/Describe.ashx?render=json&formats=aac,mp3,wma")
        Call<DescribeResult> describeById(@Query("partnerId") String partnerId, @Query("id") String id);

        /**
         * Takes a complete URL, such as a browse item's URL, which Retrofit uses in place of the
         * base address.
         */
        @GET
        Call<BrowseResult> browseUrl(@Url String url);
    }

    /**
     * A new Retrofit instance is built on every call, so a changed "RadioDirectoryUrl" setting
     * applies to the next request. Retrofit rejects a base address whose path does not end in "/",
     * so an override should be a bare host or end with a slash.
     */
    public static RadioApi createApi() {
        return (RadioApi) new Retrofit.Builder()
                .baseUrl(RadioTimeHelper.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RadioApi.class);
    }

    /**
     * Built-in partner id, sent with every directory request unless "RadioPartnerId" is set.
     */
    public static final String PARTNER_ID = TextCodec.decode("V09WMUlqMk4=");
    /** The setting "RadioPartnerId" when set, else the code's own value. */
    public static String getPartnerId() {
        String id = settingsContext != null ? SettingsStore.getString(settingsContext, "RadioPartnerId", null) : null;
        return !TextUtils.isEmpty(id) ? id : PARTNER_ID;
    }

    public abstract static class BaseEntity {
    }

    /**
     * Generic envelope matching the JSON shape of a head object plus a body list; the Gson
     * converter fills the fields by name.
     */
    public static class Result<T> extends BaseEntity {
        public final Head head;
        public final List<T> body;

        public Result(Head head, List<T> body) {
            this.head = head;
            this.body = body;
        }
    }

    public static class Head extends BaseEntity {
        public final String title;
        public final String status;

        public Head(String title, String status) {
            this.title = title;
            this.status = status;
        }
    }

    /**
     * Item provider that resolves station ids to media items over the network; constructing it
     * also records the context used for settings lookups.
     */
    public static final class RadioMediaDomain extends BaseItemProvider {
        public RadioMediaDomain(Context context) {
            super(context);
            useSettingsOf(context);
        }

        /**
         * @param id station id
         */
        @Override
        public MediaItem getItem(Object id) {
            // The describe request is blocking, so this must run off the Android main thread. Any
            // failure, including an id that is not a String, is logged and returns null.
            try {
                DescribeItem item = getStation((String) id);
                if (item == null) {
                    return null;
                }

                // The heart rating is read from local favorites when the item is created; later
                // toggles do not change an existing item.
                MediaItem mediaItem = new RadioMediaItem(item, isFavorite(id));
                mediaItem.bind(id, this);
                return mediaItem;
            } catch (Exception e) {
                Log.e("RadioTimeHelper", "getItem error", e);
            }
            return null;
        }

        @Override
        public boolean toggleFavorite(Object id, RatingCompat rating) {
            // Only heart-style ratings are handled; any other style returns false and changes
            // nothing.
            if (rating.getRatingStyle() != RatingCompat.RATING_HEART) {
                return false; // we don't support any other kind of rating
            }
            Set<String> favorites = getFavorites(mContext);
            if (favorites == null) {
                favorites = new HashSet<>();
            }
            if (rating.hasHeart()) {
                favorites.add((String) id);
            } else {
                favorites.remove((String) id);
            }
            // The local set is saved and the broadcast sent before any cloud write, so local
            // listeners update even when the user is offline or not premium.
            saveFavorites(mContext, favorites);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                    new Intent("com.valreVel.action.RADIO_FAVORITES_CHANGED"));
            if (PremiumUtils.isPremium(mContext)) {
                FirebaseAuth auth = FirebaseAuth.getInstance();
                FirebaseUser currentUser = auth.getCurrentUser();
                if (currentUser != null) {
                    // Cloud path is users/{uid}/stations/{stationId}. Hearting writes a document
                    // holding only favorite=true, and un-hearting deletes that document.
                    final CollectionReference favoritesRef = FirebaseFirestore.getInstance().collection("users").document(currentUser.getUid())
                            .collection("stations");
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("favorite", true);
                    if (rating.hasHeart()) {
                        // The outcome is only logged; a failed cloud write does not roll back the
                        // local set.
                        favoritesRef.document((String) id).set(data).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Log.d("RadioTimeHelper", "radio favorite saved");
                                } else {
                                    Log.e("RadioTimeHelper", "error saving radio favorite", task.getException());
                                }
                            }
                        });
                    } else {
                        favoritesRef.document((String) id).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Log.d("RadioTimeHelper", "radio favorite removed");
                                } else {
                                    Log.e("RadioTimeHelper", "error removing radio favorite", task.getException());
                                }
                            }
                        });
                    }
                }
            }
            // Returns true for any heart rating, whatever the later cloud outcome.
            return true;
        }

        /**
         * A missing favorites set yields an unhearted rating rather than null.
         */
        public final RatingCompat isFavorite(Object id) {
            Set<String> favorites = getFavorites(mContext);
            return RatingCompat.newHeartRating(favorites != null && favorites.contains(id));
        }
    }

    /**
     * Play queue holding a single station id. Only the id is serialized; the item provider is
     * rebuilt lazily when the current item is requested.
     */
    public static final class RadioPlayQueue extends PlayQueue {
        /**
         * Fixed at 0 so queues saved earlier stay readable as long as the written fields do not
         * change.
         */
        private static final long serialVersionUID = 0L;

        private String mStationId;

        public RadioPlayQueue(String id) {
            mStationId = id;
        }

        /**
         * Writes only the station id; the provider field is not written, so it is recreated after
         * reading.
         */
        private void writeObject(ObjectOutputStream o) throws IOException {
            o.writeObject(mStationId);
        }

        private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
            mStationId = (String) o.readObject();
        }

        /**
         * Null after construction and after deserialization; created on the first getCurrentItem
         * call.
         */
        private BaseItemProvider mMediaDomain = null;

        @Override
        public MediaItem getCurrentItem() {
            // mContext comes from PlayQueue and must be set before the first call.
            if (mMediaDomain == null) {
                mMediaDomain = new RadioMediaDomain(mContext);
            }
            // Each call runs a fresh describe request through getItem, so it blocks and may return
            // null.
            return mMediaDomain.getItem(mStationId);
        }
    }

    public static final class RadioMediaItem extends MediaItem {
        public Uri streamUrl = null;

        public RadioMediaItem(DescribeItem item, RatingCompat rating) {
            // Example: guide_id "s1234" gives the media id "RadioTime:s1234".
            String mediaId = String.format("RadioTime:%s", item.guide_id);

            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);

            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle());

            String subtitle = item.getSubTitle();
            if (!TextUtils.isEmpty(subtitle)) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle);
            }

            if (!TextUtils.isEmpty(item.logo)) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, item.logo);
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, item.logo);
            }

            builder.putRating(
                    MediaMetadataCompat.METADATA_KEY_USER_RATING,
                    rating);

            metadata = builder.build();
            // Generic audio type, because the real stream format is only known after
            // resolveRemoteUri.
            mimeType = "audio/x-many";

            // Example: for guide_id "s1234" this gives the base address followed by
            // "/Tune.ashx?id=s1234&formats=aac,mp3,wma&filter=s&partnerId=" and the partner id. It
            // becomes uri, which resolveRemoteUri fetches.
            String streamUrl = String.format("%s/Tune.ashx?id=%s&formats=%s&filter=s&partnerId=%s",
                    getBaseUrl(), item.guide_id,
                    "aac,mp3,wma", getPartnerId());
            // The unique id is derived from the tune address, so the same station under another
            // base address or partner id gets a different id.
            uniqueId = BytesCipher.encode("W|" + streamUrl);
            uri = Uri.parse(streamUrl);
            // The direct stream address from the describe result is kept separately and stays null
            // when the result has none.
            if(!TextUtils.isEmpty(item.url)) {
                this.streamUrl = Uri.parse(item.url);
            }
        }

        @Override
        public Pair<Uri, Object> getAlternate() {
            return null;
        }

        @Override
        public Pair<Uri, Object> resolveRemoteUri() {
            // Blocking. Returns the resolved stream Uri with a null second value, or null on an
            // HTTP error, an unexpected content type or any exception.
            try {
                OkHttpClient client = App.getHttpClient();
                Request request = new Request.Builder().url(uri.toString()).build();
                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    Log.e("RadioTimeHelper", "getRemoteUri http error " + response.code());
                    response.close();
                    return null;
                }

                ResponseBody body = response.body();
                String contentType = body.contentType().toString();
                // Only M3U-typed tune responses are accepted; startsWith also matches types with
                // parameters such as "audio/x-mpegurl; charset=utf-8".
                if (contentType.startsWith("audio/x-mpegurl")) {
                    String str = body.string();
                    String[] lines = str.split("\n");
                    // take first line
                    str = lines[0];
                    // hop across any .pls/.m3u files
                    for (int i = 0; i < 3; ++i) {
                        // Matches names ending in .pls or .m3u as well as ones followed by a
                        // query, such as "a.pls?sid=1".
                        boolean isPlaylist = str.endsWith(".pls") || str.indexOf(".pls?") != -1;
                        isPlaylist = isPlaylist || str.endsWith(".m3u") || str.indexOf(".m3u?") != -1;
                        if (!isPlaylist) {
                            break;
                        }

                        request = new Request.Builder().url(str).build();
                        response = client.newCall(request).execute();
                        if (!response.isSuccessful()) {
                            Log.e("RadioTimeHelper", "getRemoteUri http error " + response.code());
                            response.close();
                            return null;
                        }

                        body = response.body();
                        lines = body.string().split("\n");
                        // use the first line that contains a url
                        for (String line : lines) {
                            int pos = line.indexOf("http");
                            if (pos == -1) {
                                continue;
                            }

                            if (pos > 0) {
                                line = line.substring(pos);
                            }

                            str = line.trim();
                            break;
                        }
                    }

                    return new Pair<Uri, Object>(Uri.parse(str), null);
                }

                Log.e("RadioTimeHelper", "getRemoteUri got unexpected contentType: " + contentType);
                response.close();
                return null;
            } catch (Exception e) {
                Log.e("RadioTimeHelper", "request error", e);
            }
            return null;
        }

        public Uri getStreamUrl() {
            return streamUrl;
        }
    }

    /**
     * One node of the browse outline. Gson maps JSON keys to fields of the same name, which is why
     * URL and guide_id keep the wire spelling.
     */
    public static class BrowseItem extends BaseEntity {
        public String element;
        public String type;
        public String text;
        public List<BrowseItem> children;
        public String URL;
        public String key;
        public String bitrate;
        public String guide_id;
        public String subtext;
        public String formats;
        public String playing;
        public String image;
        public String current_track;
        public boolean isHeader;

        // for a header
        public BrowseItem(String text) {
            this.text = text;
            // Marks a section title inserted when children are flattened; such items carry no URL
            // or guide_id.
            isHeader = true;
        }

        /**
         * Lets describe results be listed like browse results, with the slogan as subtext and the
         * type fixed to audio so isAudio is true.
         */
        public BrowseItem(DescribeItem item) {
            guide_id = item.guide_id;
            text = item.name;
            image = item.logo;
            subtext = item.slogan;
            type = "audio";
        }

        public BrowseItem() {

        }

        /**
         * Example: bitrate "128" and formats "mp3,aac" give "128 mp3"; formats alone give "mp3";
         * with neither the result is null.
         */
        public String getFormat() {
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(bitrate)) {
                sb.append(bitrate);
            }
            if (!TextUtils.isEmpty(formats)) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(formats.split(",")[0]);
            }
            return sb.length() > 0 ? sb.toString() : null;
        }

        /**
         * Priority is current_track, then playing, then subtext. Only null is skipped, so an empty
         * current_track still wins.
         */
        public String getSubtext() {
            if (current_track != null) {
                return current_track;
            } else if (playing != null) {
                return playing;
            } else {
                return subtext;
            }
        }

        public BrowseItem(String element, String type, String text, List<BrowseItem> children, String URL,
                          String key, String bitrate, String guide_id, String subtext, String formats,
                          String playing, String image, String current_track) {
            this.element = element;
            this.type = type;
            this.text = text;
            this.children = children;
            this.URL = URL;
            this.key = key;
            this.bitrate = bitrate;
            this.guide_id = guide_id;
            this.subtext = subtext;
            this.formats = formats;
            this.playing = playing;
            this.image = image;
            this.current_track = current_track;
        }

        /**
         * Case-insensitive, so "Audio" counts too; folders and headers with other or no type are
         * not audio.
         */
        public boolean isAudio() {
            return "audio".equalsIgnoreCase(type);
        }
    }
    public static class DescribeItem extends BaseEntity {
        public String guide_id;
        public String name;
        public String slogan;
        public String frequency;
        public String genre_name;
        public String logo;
        public String location;
        public String url;

        public DescribeItem(String guide_id, String name, String slogan, String frequency,
                            String genre_name, String logo, String location, String url) {
            this.guide_id = guide_id;
            this.name = name;
            this.slogan = slogan;
            this.frequency = frequency;
            this.genre_name = genre_name;
            this.logo = logo;
            this.location = location;
            this.url = url;
        }

        public String getSubTitle() {
            if (!TextUtils.isEmpty(slogan)) {
                return slogan;
            } else if (!TextUtils.isEmpty(location)) {
                return location;
            } else if (!TextUtils.isEmpty(url)) {
                String url = this.url;
                int idx = url.indexOf("://");
                if (idx != -1) {
                    url = url.substring(idx + 3);
                }
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                return url;
            } else {
                return null;
            }
        }

        /**
         * Example: frequency "101.1", name "Jazz FM" and genre "Jazz" give "101.1 | Jazz FM",
         * because the name already contains "jazz". Genre "Blues" with a slogan lacking "blues"
         * gives "101.1 | Jazz FM (Blues)". name must be non-null when genre_name is set, since it
         * is lowercased.
         */
        public String getTitle() {
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(frequency)) {
                sb.append(frequency);
                sb.append(" | ");
            }
            sb.append(name);
            if (!TextUtils.isEmpty(genre_name)) {
                String genre = genre_name.toLowerCase();
                if ((TextUtils.isEmpty(slogan) || !slogan.toLowerCase().contains(genre)) &&
                        !name.toLowerCase().contains(genre)) {
                    sb.append(" (" + genre_name + ")");
                }
            }
            return sb.toString();
        }
    }

    /**
     * A concrete subclass gives the Gson converter a fixed element type, so body entries are
     * parsed as BrowseItem.
     */
    public static class BrowseResult extends Result<BrowseItem> {
        public BrowseResult(Head head, List<BrowseItem> body) {
            super(head, body);
        }
    }
    public static class DescribeResult extends Result<DescribeItem> {
        public DescribeResult(Head head, List<DescribeItem> body) {
            super(head, body);
        }
    }

    /**
     * Three modes: a null URL browses the root, the favorites sentinel lists described favorites,
     * and any other value is fetched as a browse URL. Every mode blocks on the network.
     */
    public static List<BrowseItem> browseStations(final Context context, String optionalUrl) throws IOException {
        useSettingsOf(context);
        RadioApi api = createApi();
        Call<BrowseResult> call;
        if (optionalUrl == null) {
            // The locale is sent in Locale.toString form, such as "en_US". latlon is null, so
            // Retrofit leaves that parameter out.
            call = api.browseRoot(getPartnerId(), Locale.getDefault().toString(), null);
        } else {
            if (RadioFavorites.equals(optionalUrl)) {
                List<BrowseItem> favoriteList = new ArrayList<>();
                Set<String> favorites = getFavorites(context);
                if (favorites == null || favorites.size() == 0) {
                    return favoriteList;
                }
                // One blocking describe request per favorite, run one after another; the set's
                // order is unspecified, which is why the list is sorted afterwards.
                for (String station : favorites) {
                    Call<RadioTimeHelper.DescribeResult> describeCall =
                            api.describeById(getPartnerId(), station);

                    // body() is null on an HTTP error, so that station is skipped without an
                    // error.
                    RadioTimeHelper.DescribeResult describeResult = describeCall.execute().body();

                    if (describeResult != null && describeResult.body != null && describeResult.body.size() > 0) {
                        for(DescribeItem item : describeResult.body) {
                            favoriteList.add(new BrowseItem(item));
                        }
                    }
                }
                // sort by name
                Collections.sort(favoriteList, new Comparator<BrowseItem>() {
                    @Override
                    public int compare(BrowseItem lhs, BrowseItem rhs) {
                        // Case-sensitive ordering, so "Zeta" sorts before "alpha"; an item with
                        // null text compares equal to anything.
                        if (lhs.text != null && rhs.text != null) {
                            return lhs.text.compareTo(rhs.text);
                        } else {
                            return 0;
                        }
                    }
                });
                return favoriteList;
            } else {
                String url = optionalUrl;
                if (url.indexOf("&render=") == -1) {
                    url = url + "&render=json";
                }
                call = api.browseUrl(url);
            }
        }

        RadioTimeHelper.BrowseResult browseResult = call.execute().body();
        if (browseResult != null && browseResult.body != null) {
            final List<RadioTimeHelper.BrowseItem> browseList = new ArrayList<>();
            // The favorites folder is added only at the root and only when the saved set is
            // non-empty; its URL is the sentinel handled above.
            if (optionalUrl == null) {
                Set<String> favorites = getFavorites(context);
                if (favorites != null && favorites.size() > 0) {
                    // add the favorites folder
                    RadioTimeHelper.BrowseItem favItem = new RadioTimeHelper.BrowseItem();
                    favItem.text = context.getString(R.string.favorites);
                    favItem.URL = RadioFavorites;
                    browseList.add(favItem);
                }
            }
            for (RadioTimeHelper.BrowseItem item : browseResult.body) {
                // Podcast entries are dropped only at the root, not in deeper views.
                if (optionalUrl == null && "podcast".equalsIgnoreCase(item.key)) {
                    // skip podcasts in the initial view
                    continue;
                }
                // Flattens one level only: a header for the group, then its children as they are,
                // even if they have children of their own.
                if (item.children != null) {
                    // flatten any children
                    browseList.add(new RadioTimeHelper.BrowseItem(item.text));
                    browseList.addAll(item.children);
                } else {
                    browseList.add(item);
                }
            }
            return browseList;
        }
        // Null signals a failed request or missing body, as distinct from an empty list.
        return null;
    }

    public static DescribeItem getStation(String stationId) throws IOException {
        return describeStation(stationId);
    }

    public static DescribeItem describeStation(String stationId) throws IOException {
        Call<DescribeResult> describeCall =
                createApi().describeById(getPartnerId(), stationId);

        DescribeResult describeResult = describeCall.execute().body();
        // Only the first entry of the body is used; an empty or missing body gives null.
        if (describeResult != null && describeResult.body != null && describeResult.body.size() != 0) {
            return describeResult.body.get(0);
        }
        return null;
    }

    /**
     * Serves as both the settings key for the favorites set and the sentinel URL of the favorites
     * folder.
     */
    private static final String RadioFavorites = "RadioFavorites";

    /**
     * Runs a station search for q, sending getFavoritesUid as the serial parameter, and flattens
     * grouped results the same way browseStations does.
     */
    public static List<BrowseItem> browseFavorites(Context context, String q) throws IOException {
        useSettingsOf(context);
        Call<RadioTimeHelper.BrowseResult> call = createApi().searchStations(getPartnerId(), getFavoritesUid(context), q);

        RadioTimeHelper.BrowseResult browseResult = call.execute().body();
        if (browseResult != null && browseResult.body != null) {
            final List<RadioTimeHelper.BrowseItem> browseList = new ArrayList<>();
            for (RadioTimeHelper.BrowseItem item : browseResult.body) {
                if (item.children != null) {
                    // flatten any children
                    browseList.add(new RadioTimeHelper.BrowseItem(item.text));
                    browseList.addAll(item.children);
                } else {
                    browseList.add(item);
                }
            }
            return browseList;
        }
        return null;
    }

    /**
     * Only a missing set counts as none; a saved empty set still returns true.
     */
    public static boolean hasFavorites(Context context) {
        return getFavorites(context) != null;
    }
    public static Set<String> getFavorites(Context context) {
        return SettingsStore.getStringSet(context, RadioFavorites, null);
    }
    public static void saveFavorites(Context context, Set<String> favorites) {
        SettingsStore.putStringSet(context, RadioFavorites, favorites);
    }

    /**
     * Computed once and then stored, so later calls return the same value. Preference order is the
     * stored value, then the encoded user id, then the encoded install id, then a random UUID.
     */
    public static String getFavoritesUid(Context context) {
        String uid = SettingsStore.getString(context, "RadioFavoritesUID", null);
        if (uid != null) {
            return uid;
        }
        uid = SettingsUtils.getUserId(context);
        if (uid == null) {
            uid = InstallInfo.getInstallId(context);
        }
        if (uid != null) {
            uid = BytesCipher.encode(uid);
        }
        if (uid == null) {
            // The UUID fallback is stored without encoding.
            uid = UUID.randomUUID().toString();
        }
        SettingsStore.putString(context, "RadioFavoritesUID", uid);
        return uid;
    }

    /**
     * Firestore snapshot listener that merges the remote stations collection into the local
     * favorites set.
     */
    public static class StationsListener implements EventListener<QuerySnapshot> {

        public Context context;

        public StationsListener(Context context) {
            this.context = context;
        }

        @Override
        public void onEvent(QuerySnapshot objectQuerySnapshot, FirebaseFirestoreException e) {
            applyChanges(objectQuerySnapshot, e);
        }

        public void applyChanges(QuerySnapshot snapshot, FirebaseFirestoreException e) {
            if (e != null) {
                Log.e("RadioTimeHelper", "stations onEvent error", e);
                return;
            }

            // Removals are applied first and then every current document is added, so local
            // favorites absent from the remote collection stay unless this event removes them.
            Set<String> favorites = getFavorites(context);
            if (favorites == null) {
                favorites = new HashSet<>();
            }

            // In a listener's first snapshot every document arrives as ADDED, so nothing is
            // removed then.
            for (DocumentChange change : (List<DocumentChange>) snapshot.getDocumentChanges()) {
                if (change.getType() == DocumentChange.Type.REMOVED) {
                    favorites.remove(change.getDocument().getId());
                }
            }

            // add every station contained in the snapshot
            for (DocumentSnapshot d : (List<DocumentSnapshot>) snapshot.getDocuments()) {
                final String station = d.getId();
                favorites.add(station);
            }

            // Saves without sending the favorites-changed broadcast that toggleFavorite sends.
            saveFavorites(context, favorites);
        }
    }
}
