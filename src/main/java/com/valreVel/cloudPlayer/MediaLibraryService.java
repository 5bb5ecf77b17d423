package com.valreVel.cloudPlayer;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaStore;

import org.greenrobot.eventbus.EventBus;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import unnamed.BytesCipher;
import unnamed.CursorUtils;
import unnamed.FileUtils;
import unnamed.FormatUtils;

/**
 * Imports the device's audio and video files into the library: it walks the library folders,
 * reads each new or changed file's tags, inserts or updates its Media row through the media
 * provider (which creates the artist, album, genre, composer and folder rows), removes the rows
 * of files that are gone, and posts a ScanCompletedEvent. It also writes a changed playlist out
 * as an .m3u file in the playlist folder. Requests run one after another on a worker thread.
 */
public class MediaLibraryService extends Service {
    public static final String TAG = "MediaLibraryService";

    public static final String ACTION_SCAN = "com.valreVel.library.SCAN";
    public static final String ACTION_SCAN_PATH = "com.valreVel.library.SCAN_PATH";
    public static final String ACTION_EXPORT_PLAYLIST = "com.valreVel.library.EXPORT_PLAYLIST";
    public static final String EXTRA_FULL = "full";
    public static final String EXTRA_PLAYLIST_ID = "playlistId";
    public static final String ACTION_IMPORT_SOURCE = "com.valreVel.library.IMPORT_SOURCE";
    public static final String EXTRA_SOURCE_TYPE = "sourceType";
    public static final String EXTRA_SCAN_FLAGS = "scanFlags";

    /** Starts the service's jobs. */
    public static final MediaDao library = new MediaDao();
    public static final MediaDao scanner = library;

    /** The import options onboarding and the cloud links start a scan with: none (0). */
    public static int scanOptions() {
        return 0;
    }

    private static final String[] AUDIO_EXTENSIONS = {"mp3", "m4a", "aac", "flac", "ogg", "oga", "opus", "wav", "wma", "mka", "ape", "wv", "aif", "aiff", "dsf"};
    private static final String[] VIDEO_EXTENSIONS = {"mp4", "m4v", "mkv", "webm", "3gp", "avi", "mov", "wmv", "ts"};
    private static final Map<String, String> MIME_TYPES = new HashMap<>();
    private static final Map<String, String> CODECS = new HashMap<>();

    static {
        String[][] types = {{"mp3", "audio/mpeg", "mp3"}, {"m4a", "audio/mp4", "aac"}, {"aac", "audio/aac", "aac"},
                {"flac", "audio/flac", "flac"}, {"ogg", "audio/ogg", "vorbis"}, {"oga", "audio/ogg", "vorbis"},
                {"opus", "audio/opus", "opus"}, {"wav", "audio/x-wav", "pcm_s16le"}, {"wma", "audio/x-ms-wma", "wmav2"},
                {"mka", "audio/x-matroska", null}, {"ape", "audio/x-ape", null}, {"wv", "audio/x-wavpack", "wavpack"},
                {"aif", "audio/x-aiff", "pcm_s16be"}, {"aiff", "audio/x-aiff", "pcm_s16be"}, {"dsf", "audio/x-dsf", "dsd_lsbf"},
                {"mp4", "video/mp4", null}, {"m4v", "video/mp4", null}, {"mkv", "video/x-matroska", null},
                {"webm", "video/webm", null}, {"3gp", "video/3gpp", null}, {"avi", "video/x-msvideo", null},
                {"mov", "video/quicktime", null}, {"wmv", "video/x-ms-wmv", null}, {"ts", "video/mp2t", null}};
        for (String[] t : types) {
            MIME_TYPES.put(t[0], t[1]);
            if (t[2] != null) CODECS.put(t[0], t[2]);
        }
        java.util.logging.Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    /** Scan flag: rows of missing files anywhere are removed too (not only under the scanned folder). */
    public static final int SCAN_FULL = 1;

    /** Import flag: remove the media of the source instead of importing it. */
    public static final int SCAN_REMOVE = 2;

    /** The number of scans running now. */
    private static final java.util.concurrent.atomic.AtomicInteger running = new java.util.concurrent.atomic.AtomicInteger();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** True while a scan is running. */
    public static boolean isScanning() {
        return running.get() > 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(() -> {
            try {
                handleIntent(getApplicationContext(), intent);
            } catch (Exception e) {
                Log.e(TAG, "error handling " + intent, e);
            } finally {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    /** Runs one request on the calling thread. */
    public static void handleIntent(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_SCAN.equals(action)) {
            scan(context, FileUtils.getLibraryFolders(context), intent.getBooleanExtra(EXTRA_FULL, false));
        } else if (ACTION_SCAN_PATH.equals(action) && intent.getData() != null && intent.getData().getPath() != null) {
            scan(context, new File[]{new File(intent.getData().getPath())}, false);
        } else if (ACTION_EXPORT_PLAYLIST.equals(action)) {
            exportPlaylist(context, intent.getLongExtra(EXTRA_PLAYLIST_ID, -1));
        } else if (ACTION_IMPORT_SOURCE.equals(action)) {
            int sourceType = intent.getIntExtra(EXTRA_SOURCE_TYPE, -1);
            int scanFlags = intent.getIntExtra(EXTRA_SCAN_FLAGS, 0);
            if ((scanFlags & SCAN_REMOVE) != 0) {
                // an account was unlinked: its media leave the library
                removeSourceMedia(context, sourceType);
                return;
            }
            // the local source is the device's folders; -1 means every linked account
            if (sourceType == NGMediaStore.SourceType.Local.getValue()) {
                scan(context, FileUtils.getLibraryFolders(context), (scanFlags & SCAN_FULL) != 0);
                return;
            }
            CloudImporter.importSource(context, intent.getIntExtra(EXTRA_SOURCE_TYPE, -1), intent.getIntExtra(EXTRA_SCAN_FLAGS, 0));
        }
    }

    /**
     * Brings the library in line with the files under the roots. With removeOutside, rows of
     * missing local files outside the roots are removed as well; otherwise only the roots count.
     */
    public static void scan(Context context, File[] roots, boolean removeOutside) {
        running.incrementAndGet();
        try {
            scanRoots(context, roots, removeOutside);
        } finally {
            running.decrementAndGet();
        }
    }

    private static void scanRoots(Context context, File[] roots, boolean removeOutside) {
        long sourceId = localSourceId(context);
        if (sourceId == -1) {
            Log.e(TAG, "no local source");
            return;
        }
        // path -> {id, size} of the rows already in the library
        HashMap<String, long[]> known = new HashMap<>();
        Cursor c = context.getContentResolver().query(NGMediaStore.Media.contentUri,
                new String[]{"_id", "LocalPath", "Size"}, "SourceId=? AND LocalPath IS NOT NULL",
                new String[]{String.valueOf(sourceId)}, null);
        try {
            while (c != null && c.moveToNext()) {
                known.put(c.getString(1), new long[]{c.getLong(0), c.getLong(2)});
            }
        } finally {
            CursorUtils.close(c);
        }

        List<ContentValues> inserts = new ArrayList<>();
        ArrayList<Long> removed = new ArrayList<>();
        java.util.Set<String> banned = new java.util.HashSet<>(java.util.Arrays.asList(MediaStoreHelper.getBannedFolders(context)));
        for (File root : roots) {
            walk(context, root, sourceId, known, inserts, banned);
        }
        // What is left in known was not found under the roots: rows of files that are gone are
        // removed (for a one-folder scan, only those inside that folder).
        for (Map.Entry<String, long[]> entry : known.entrySet()) {
            File file = new File(entry.getKey());
            if (!file.exists() && (removeOutside || isUnder(file, roots))) {
                removed.add(entry.getValue()[0]);
            }
        }
        if (!inserts.isEmpty()) {
            context.getContentResolver().bulkInsert(NGMediaStore.Media.contentUri, inserts.toArray(new ContentValues[0]));
            ArtworkService.Companion.processMedia(context); // new rows wait for their embedded/folder art
            ArtworkService.Companion.processAlbums(context); // then albums still without art are looked up online
        }
        if (!removed.isEmpty()) {
            StringBuilder in = new StringBuilder();
            for (Long id : removed) {
                if (in.length() > 0) in.append(',');
                in.append(id);
            }
            context.getContentResolver().delete(NGMediaStore.Media.contentUri, "_id IN (" + in + ")", null);
        }
        Log.i(TAG, "scan done: " + inserts.size() + " added, " + removed.size() + " removed");
        EventBus.getDefault().post(new ScanCompletedEvent(inserts.size(), removed.size()));
    }

    private static boolean isUnder(File file, File[] roots) {
        String path = file.getAbsolutePath();
        for (File root : roots) {
            String rootPath = root.getAbsolutePath();
            if (path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/")) return true;
        }
        return false;
    }

    private static void walk(Context context, File dir, long sourceId, HashMap<String, long[]> known,
                             List<ContentValues> inserts, java.util.Set<String> banned) {
        if (banned.contains(dir.getPath())) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                // hidden folders and the app's own data stay out of the library
                if (!file.getName().startsWith(".") && !"Android".equals(file.getName())) {
                    walk(context, file, sourceId, known, inserts, banned);
                }
                continue;
            }
            int type = mediaType(file.getName());
            if (type == NGMediaStore.MediaType.Unknown.getValue()) continue;
            long[] row = known.remove(file.getPath());
            if (row != null && row[1] == file.length()) continue;
            ContentValues values = readFile(file, type, sourceId);
            if (values == null) continue;
            if (row == null) {
                inserts.add(values);
            } else {
                // changed file: keep the row (and its play count and rating), refresh its tags
                values.remove("DateAdded");
                context.getContentResolver().update(NGMediaStore.Media.getItemUri(row[0]), values, null, null);
            }
        }
    }

    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static int mediaType(String name) {
        String ext = extension(name);
        for (String e : AUDIO_EXTENSIONS) if (e.equals(ext)) return NGMediaStore.MediaType.Audio.getValue();
        for (String e : VIDEO_EXTENSIONS) if (e.equals(ext)) return NGMediaStore.MediaType.Video.getValue();
        return NGMediaStore.MediaType.Unknown.getValue();
    }

    /** The Media row of a file, from its tags (audio) or its name (video and untagged files). */
    static ContentValues readFile(File file, int type, long sourceId) {
        String ext = extension(file.getName());
        String title = null, artist = null, album = null, albumArtist = null, genre = null, composer = null;
        long duration = 0;
        int track = 0, disc = 0, year = 0;
        String codec = CODECS.get(ext);
        if (type == NGMediaStore.MediaType.Audio.getValue()) {
            try {
                AudioFile audioFile = AudioFileIO.read(file);
                AudioHeader header = audioFile.getAudioHeader();
                if (header != null) {
                    duration = Math.round(header.getPreciseTrackLength() * 1000);
                    String encoding = header.getEncodingType();
                    if (encoding != null && encoding.toLowerCase(Locale.ROOT).contains("alac")) codec = "alac";
                }
                Tag tag = audioFile.getTag();
                if (tag != null) {
                    title = tag.getFirst(FieldKey.TITLE);
                    artist = tag.getFirst(FieldKey.ARTIST);
                    album = tag.getFirst(FieldKey.ALBUM);
                    albumArtist = tag.getFirst(FieldKey.ALBUM_ARTIST);
                    genre = MediaStoreHelper.normalizeGenre(tag.getFirst(FieldKey.GENRE));
                    composer = tag.getFirst(FieldKey.COMPOSER);
                    track = leadingNumber(tag.getFirst(FieldKey.TRACK));
                    disc = leadingNumber(tag.getFirst(FieldKey.DISC_NO));
                    year = leadingNumber(tag.getFirst(FieldKey.YEAR));
                }
            } catch (Exception e) {
                Log.w(TAG, "cannot read tags of " + file + ": " + e);
            }
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getPath());
                title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (d != null) duration = Long.parseLong(d);
            } catch (Exception e) {
                Log.w(TAG, "cannot read metadata of " + file + ": " + e);
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        if (TextUtils.isEmpty(title)) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            title = dot > 0 ? name.substring(0, dot) : name;
        }
        long trackNumber = disc * 1000L + track;
        ContentValues values = new ContentValues();
        values.put("Signature", signature(title, artist, album, trackNumber));
        values.put("DateAdded", System.currentTimeMillis());
        values.put("SourceId", sourceId);
        values.put("LocalPath", file.getPath());
        values.put("FileName", file.getName());
        values.put("FolderPath", file.getParent());
        values.put("Size", file.length());
        values.put("Type", type);
        values.put("MimeType", MIME_TYPES.get(ext));
        values.put("AudioCodec", NGMediaStore.AudioCodec.fromName(codec).getValue());
        values.put("Title", title);
        values.put("SortTitle", FormatUtils.toSortName(title));
        putName(values, "ArtistName", artist);
        putName(values, "AlbumName", album);
        putName(values, "AlbumArtistName", albumArtist);
        putName(values, "GenreName", genre);
        putName(values, "ComposerName", composer);
        if (trackNumber > 0) values.put("TrackNumber", trackNumber);
        if (duration > 0) values.put("Duration", duration);
        if (year > 0) values.put("Year", year);
        return values;
    }

    /** Empty names are stored as NULL, which the provider files under its "unknown" rows. */
    private static void putName(ContentValues values, String key, String value) {
        if (TextUtils.isEmpty(value)) {
            values.putNull(key);
        } else {
            values.put(key, value.trim());
        }
    }

    /** "3/12" gives 3, "2019-05-01" gives 2019; no digits give 0. */
    static int leadingNumber(String value) {
        if (value == null) return 0;
        int i = 0;
        String v = value.trim();
        while (i < v.length() && Character.isDigit(v.charAt(i))) i++;
        if (i == 0) return 0;
        try {
            return Integer.parseInt(v.substring(0, Math.min(i, 9)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The key that ties a track to its playlists and cloud data, as the provider computes it. */
    static String signature(String title, String artist, String album, long trackNumber) {
        String text = "A|" + title.toLowerCase() + "|" + (TextUtils.isEmpty(artist) ? "<unknown>" : artist.toLowerCase())
                + "|" + (TextUtils.isEmpty(album) ? "<unknown>" : album.toLowerCase()) + "|" + (trackNumber % 1000);
        return BytesCipher.hashBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The id of the Sources row of local files, created on first use; -1 on failure. */
    static long localSourceId(Context context) {
        Uri sources = Uri.parse(NGMediaStore.CONTENT_URI_PREFIX + "source");
        String type = String.valueOf(NGMediaStore.SourceType.Local.getValue());
        Cursor c = context.getContentResolver().query(sources, new String[]{"_id"}, "Type=?", new String[]{type}, null);
        try {
            if (c != null && c.moveToFirst()) return c.getLong(0);
        } finally {
            CursorUtils.close(c);
        }
        ContentValues values = new ContentValues();
        values.put("Type", NGMediaStore.SourceType.Local.getValue());
        Uri uri = context.getContentResolver().insert(sources, values);
        return uri != null ? Long.parseLong(uri.getLastPathSegment()) : -1;
    }

    /** Removes the rows of every source of that type (-1: of every cloud source) and the sources. */
    static void removeSourceMedia(Context context, int sourceType) {
        Uri sources = Uri.parse(NGMediaStore.CONTENT_URI_PREFIX + "source");
        String selection = sourceType == -1 ? "Type<>?" : "Type=?";
        String value = String.valueOf(sourceType == -1 ? NGMediaStore.SourceType.Local.getValue() : sourceType);
        Cursor c = context.getContentResolver().query(sources, new String[]{"_id"}, selection, new String[]{value}, null);
        try {
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                context.getContentResolver().delete(NGMediaStore.Media.contentUri, "SourceId=?", new String[]{String.valueOf(id)});
                context.getContentResolver().delete(Uri.parse(NGMediaStore.CONTENT_URI_PREFIX + "source/" + id), null, null);
            }
        } finally {
            CursorUtils.close(c);
        }
    }

    /** Writes the playlist's local files as "<name>.m3u" into the playlist folder, if there is one. */
    static void exportPlaylist(Context context, long playlistId) {
        File folder = MediaStoreHelper.getPlaylistFolder(context);
        if (folder == null || playlistId < 0) return;
        String name = null;
        Cursor c = context.getContentResolver().query(NGMediaStore.Collection2.getCollectionUri(playlistId),
                new String[]{"Name"}, null, null, null);
        try {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } finally {
            CursorUtils.close(c);
        }
        if (name == null) return;
        if (!folder.isDirectory() && !folder.mkdirs()) return;
        Cursor members = context.getContentResolver().query(NGMediaStore.Collection2.Members.getItemUri(playlistId),
                new String[]{"LocalPath"}, null, null, null);
        try (Writer out = new FileWriter(new File(folder, FileUtils.sanitizeName(name) + ".m3u"))) {
            out.write("#EXTM3U\n");
            while (members != null && members.moveToNext()) {
                String path = members.getString(0);
                if (path != null) out.write(path + "\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "error writing playlist " + name, e);
        } finally {
            CursorUtils.close(members);
        }
    }

    /** Starts the service's jobs from the provider, the database callback and the settings. */
    public static final class MediaDao {
        MediaDao() {
        }

        private void send(Context context, Intent intent) {
            intent.setClass(context, MediaLibraryService.class);
            try {
                context.startService(intent);
            } catch (IllegalStateException e) {
                // not allowed from the background: the next foreground start scans again
                Log.w(TAG, "cannot start library service: " + e);
            }
        }

        /** Scans the library folders; newDatabase tells that the library was just created. */
        public void startScan(Context context, boolean newDatabase) {
            send(context, new Intent(ACTION_SCAN).putExtra(EXTRA_FULL, newDatabase));
        }

        public void requestScan(Context context, boolean full) {
            startScan(context, full);
        }

        public void start(Context context) {
            startScan(context, false);
        }

        public void startWithSyncFlag(Context context, boolean full) {
            startScan(context, full);
        }

        /** Scans one folder (a file: uri). */
        public void startWithUri(Context context, Uri folder) {
            send(context, new Intent(ACTION_SCAN_PATH, folder));
        }

        /** Writes out the changed playlist. */
        public void startWithMediaId(Context context, Long playlistId) {
            if (playlistId == null) return;
            send(context, new Intent(ACTION_EXPORT_PLAYLIST).putExtra(EXTRA_PLAYLIST_ID, playlistId.longValue()));
        }

        /**
         * Imports the media of a linked cloud account (sourceType null: every linked account);
         * flags are the scan options.
         */
        public void startWithSourceType(Context context, com.valreVel.providers.NGMediaStore.SourceType sourceType, int flags) {
            send(context, new Intent(ACTION_IMPORT_SOURCE)
                    .putExtra(EXTRA_SOURCE_TYPE, sourceType != null ? sourceType.getValue() : -1)
                    .putExtra(EXTRA_SCAN_FLAGS, flags));
        }

        /** Scans again, e.g. after the banned folders changed. */
        public void startWithAction(Context context) {
            startScan(context, false);
        }

        /** Scans again so that videos are imported. */
        public void onVideosEnabled(Context context) {
            startScan(context, false);
        }

        /** A storage volume changed: scan its files again. */
        public void prepareAirSyncDatabase(Context context) {
            startScan(context, false);
        }

        public void importSource(Context context, NGMediaStore.SourceType sourceType, int flags) {
            startWithSourceType(context, sourceType, flags);
        }

        /** Flags for importing (rescanning) a source. */
        public int getSchemaVersion() {
            return SCAN_FULL;
        }

        /** Flags for removing the media of an unlinked source. */
        public int getDatabaseVersion() {
            return SCAN_REMOVE;
        }

        /** The device's main storage folder. */
        public String getDefaultFolder() {
            return android.os.Environment.getExternalStorageDirectory().getPath();
        }

        public boolean isImportRunning() {
            return isScanning();
        }

        public void startWithParcel(Context context, Parcelable parcel) {
            if (parcel instanceof MediaIdParcelable) {
                startWithMediaId(context, ((MediaIdParcelable) parcel).id);
            }
        }
    }

    /** Posted on the EventBus when a scan has finished. */
    public static final class ScanCompletedEvent {
        public final int added;
        public final int removed;

        public ScanCompletedEvent(int added, int removed) {
            this.added = added;
            this.removed = removed;
        }
    }

    /** A playlist (or media) id handed to startWithParcel. */
    public static final class MediaIdParcelable implements Parcelable {
        public final Long id;

        public MediaIdParcelable(Long id) {
            this.id = id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(id);
        }

        public static final Creator<MediaIdParcelable> CREATOR = new Creator<MediaIdParcelable>() {
            @Override
            public MediaIdParcelable createFromParcel(Parcel in) {
                return new MediaIdParcelable((Long) in.readValue(Long.class.getClassLoader()));
            }

            @Override
            public MediaIdParcelable[] newArray(int size) {
                return new MediaIdParcelable[size];
            }
        };
    }

    /** The changed values of one media row. */
    public static final class ValuesEntry implements Parcelable {
        public final long mediaId;
        public final ContentValues values;

        public ValuesEntry(long mediaId, ContentValues values) {
            this.mediaId = mediaId;
            this.values = values;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(mediaId);
            dest.writeParcelable(values, flags);
        }

        public static final Creator<ValuesEntry> CREATOR = new Creator<ValuesEntry>() {
            @Override
            public ValuesEntry createFromParcel(Parcel in) {
                return new ValuesEntry(in.readLong(), in.readParcelable(ContentValues.class.getClassLoader()));
            }

            @Override
            public ValuesEntry[] newArray(int size) {
                return new ValuesEntry[size];
            }
        };
    }
}
