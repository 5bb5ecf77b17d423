package unnamed;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.dropbox.core.v2.DbxClientV2;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.storage.OneDriveClient;

import java.io.File;
import java.util.Map;

/**
 * One playable item of a play queue: its metadata, where it comes from (a local file, a cloud
 * storage file or a web address) and the domain (BaseItemProvider) that built it, which stores
 * the play count, rating, resume position and speed.
 * The play address comes as a Pair of the Uri and a map of request headers (or null).
 */
public class MediaItem {
    private static final String TAG = "MediaItem";

    public Context context;
    /** The queue id the item was loaded for, set by bind. */
    public Object id;
    public BaseItemProvider provider;
    public MediaMetadataCompat metadata;
    public String mimeType;
    /** Local file uri, or the remote address for web items. */
    public Uri uri;
    /** Stable key of the item's content (signature), e.g. for artwork file names. */
    public String uniqueId;
    /** A further key some kinds derive from their media id. */
    public Object key;
    /** The kind of content some domains keep with the item (e.g. an episode's mime type). */
    public String type;
    public long size;
    public NGMediaStore.SourceType sourceType;
    /** The id or path of the file at its cloud source. */
    public String remoteId;

    private Pair<Uri, Map<String, String>> remoteUriCache;

    public MediaItem() {
    }

    public MediaItem(Context context, Uri localUri, NGMediaStore.SourceType sourceType, String remoteId, long size,
                     String signature, String mimeType, MediaMetadataCompat metadata) {
        this.context = context;
        this.uri = localUri;
        this.sourceType = sourceType;
        this.remoteId = remoteId;
        this.size = size;
        this.uniqueId = signature;
        this.mimeType = mimeType;
        this.metadata = metadata;
    }

    /** An item for a file or content uri opened from outside the library. */
    public MediaItem(Uri uri, long size, String name, String mimeType, MediaMetadataCompat metadata) {
        this.uri = uri;
        this.size = size;
        this.uniqueId = name;
        this.mimeType = mimeType;
        this.metadata = metadata;
        this.sourceType = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme())
                ? NGMediaStore.SourceType.Web : NGMediaStore.SourceType.Local;
    }

    /** Ties the item to the queue id it was loaded for and to the domain that loaded it. */
    public void bindProvider(Object id, BaseItemProvider provider) {
        this.id = id;
        this.provider = provider;
        if (context == null && provider != null) {
            context = provider.context;
        }
    }

    /** The same as bindProvider. */
    public void bind(Object id, BaseItemProvider provider) {
        bindProvider(id, provider);
    }

    /** The same as bindProvider. */
    public void setSource(Object id, BaseItemProvider provider) {
        bindProvider(id, provider);
    }

    public Object getId() {
        return id;
    }

    public BaseItemProvider getDomain() {
        return provider;
    }

    public MediaMetadataCompat getMetadata() {
        return metadata;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }

    public NGMediaStore.SourceType getSourceType() {
        return sourceType;
    }

    public String getRemotePath() {
        return remoteId;
    }

    /** Duration in ms from the metadata, 0 when unknown. */
    public long getDuration() {
        return metadata != null ? metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) : 0L;
    }

    /** The path of the local file, or null when the item has none. */
    public String getFilePath() {
        if (uri != null && "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /** The same as getFilePath. */
    public String getPath() {
        return getFilePath();
    }

    /**
     * The local address: a file that exists or a content uri; null when the item has to be
     * fetched from its remote source.
     */
    public Pair<Uri, Map<String, String>> getUri() {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            String path = uri.getPath();
            if (path != null && new File(path).exists()) {
                return new Pair<Uri, Map<String, String>>(uri, null);
            }
            return null;
        }
        if ("content".equals(scheme) || "android.resource".equals(scheme)) {
            return new Pair<Uri, Map<String, String>>(uri, null);
        }
        return null;
    }

    /** Another source for the item; none by default. */
    public Pair<Uri, Object> getAlternate() {
        return null;
    }

    /**
     * Works out the remote address (with the request headers it needs) from the item's source.
     * May do network requests.
     */
    public Pair<Uri, Object> resolveRemoteUri() {
        if (sourceType == null) {
            return null;
        }
        try {
            switch (sourceType) {
                case Web:
                    if (uri != null && !"file".equals(uri.getScheme())) {
                        return new Pair<Uri, Object>(uri, null);
                    }
                    return null;
                case OneDrive: {
                    if (context == null || TextUtils.isEmpty(remoteId)) {
                        return null;
                    }
                    OneDriveClient client = SettingsUtils.getOneDriveClient(context);
                    if (client == null) {
                        return null;
                    }
                    Uri contentUri = client.getContentUri(remoteId);
                    return contentUri != null ? new Pair<Uri, Object>(contentUri, null) : null;
                }
                case Dropbox: {
                    if (context == null || TextUtils.isEmpty(remoteId)) {
                        return null;
                    }
                    DbxClientV2 client = SettingsUtils.getDropboxClient(context);
                    if (client == null) {
                        return null;
                    }
                    String link = client.files().getTemporaryLink(remoteId).getLink();
                    return link != null ? new Pair<Uri, Object>(Uri.parse(link), null) : null;
                }
                case GoogleDrive: {
                    if (context == null || TextUtils.isEmpty(remoteId)) {
                        return null;
                    }
                    GoogleDriveClient client = SettingsUtils.getGoogleDriveClient(context);
                    if (client == null) {
                        return null;
                    }
                    Pair<Uri, Map<String, String>> source = client.getContentSource(remoteId);
                    return source != null ? new Pair<Uri, Object>(source.first, source.second) : null;
                }
                default:
                    Log.w(TAG, "no remote source for " + sourceType);
                    return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "resolveRemoteUri error", e);
            return null;
        }
    }

    /** The remote address, resolved once and then kept. */
    public Pair<Uri, Map<String, String>> getRemoteUri() {
        Pair<Uri, Map<String, String>> cached = remoteUriCache;
        if (cached != null) {
            return cached;
        }
        cached = asHeaders(resolveRemoteUri());
        remoteUriCache = cached;
        return cached;
    }

    /** A new remote address, e.g. after the kept one expired (HTTP 401). */
    public Pair<Uri, Map<String, String>> refreshUriWithHeaders() {
        remoteUriCache = null;
        return getRemoteUri();
    }

    /** The local address if there is one, else the alternate, else the remote one. */
    public Pair<Uri, Map<String, String>> getAnyUri() {
        Pair<Uri, Map<String, String>> result = getUri();
        if (result == null) {
            result = asHeaders(getAlternate());
        }
        if (result == null) {
            result = getRemoteUri();
        }
        return result;
    }

    /** The same as getAnyUri. */
    public Pair<Uri, Map<String, String>> getUriWithHeaders() {
        return getAnyUri();
    }

    /** The same as getAnyUri. */
    public Pair<Uri, Map<String, String>> getUriHeaders() {
        return getAnyUri();
    }

    /** The same as getAnyUri. */
    public Pair<Uri, Map<String, String>> getUriAndHeaders() {
        return getAnyUri();
    }

    @SuppressWarnings("unchecked")
    private static Pair<Uri, Map<String, String>> asHeaders(Pair<Uri, ?> pair) {
        if (pair == null || pair.first == null) {
            return null;
        }
        Map<String, String> headers = pair.second instanceof Map ? (Map<String, String>) pair.second : null;
        return new Pair<Uri, Map<String, String>>(pair.first, headers);
    }

    /** The saved resume position in ms, or -1 when none is kept. */
    public long getPosition() {
        return provider != null ? provider.getPlayPosition(id) : -1L;
    }

    public boolean setPosition(Long position) {
        return provider != null && position != null && provider.setPlayPosition(id, position);
    }

    /** The same as getPosition. */
    public long getSavedPosition() {
        return getPosition();
    }

    /** The same as setPosition. */
    public boolean savePosition(Long position) {
        return setPosition(position);
    }

    public float getSpeed() {
        return provider != null ? provider.getPlaybackSpeed(id) : 1.0f;
    }

    public boolean setSpeed(Float speed) {
        return provider != null && speed != null && provider.setPlaybackSpeed(id, speed);
    }

    /**
     * Takes the duration (ms) the player found. Returns true when it differs from the one in the
     * metadata, which is then updated (and stored by the domain).
     */
    public boolean updateDuration(long duration) {
        if (duration <= 0L || duration == getDuration()) {
            return false;
        }
        MediaMetadataCompat.Builder builder = metadata != null
                ? new MediaMetadataCompat.Builder(metadata) : new MediaMetadataCompat.Builder();
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        metadata = builder.build();
        if (provider != null) {
            provider.setDuration(id, duration);
        }
        return true;
    }

    /** Counts one play and records when it happened. */
    public boolean incrementPlayCount() {
        if (provider == null) {
            return false;
        }
        boolean result = provider.incrementPlayCount(id);
        provider.setLastPlayed(id, System.currentTimeMillis());
        return result;
    }

    /** Stores the rating; on success the metadata carries the new rating. */
    public boolean setRating(RatingCompat rating) {
        if (provider == null || rating == null || !provider.setRating(id, rating)) {
            return false;
        }
        MediaMetadataCompat.Builder builder = metadata != null
                ? new MediaMetadataCompat.Builder(metadata) : new MediaMetadataCompat.Builder();
        builder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, rating);
        metadata = builder.build();
        return true;
    }

    @Override
    public String toString() {
        return "MediaItem{id=" + id + ", uri=" + uri + ", source=" + sourceType + "}";
    }
}
