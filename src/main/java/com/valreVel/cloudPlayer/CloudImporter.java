/*
 * Brings the library's rows for each linked cloud account in line with that account's current
 * audio files. importSource picks the accounts, and a per-service importer lists the account's
 * files into CloudFile records. store then resolves the account's Sources row through sourceId and
 * compares the records' remote ids with the rows already stored. Only new files are inserted, with
 * values building each row, and rows whose remote id was not listed are deleted. Rows of files
 * that are still present are left as they are, so their tags are not refreshed.
 */
package com.valreVel.cloudPlayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;

import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.oauth.DbxOAuthException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.storage.DropboxActivity;
import com.valreVel.storage.OneDriveClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.CursorUtils;
import unnamed.FormatUtils;
import unnamed.GoogleDriveClient;
import unnamed.SettingsStore;

/**
 * Imports the audio files of the linked cloud accounts into the library: each account gets a
 * Sources row (its type, with the account's user id as Info), each audio file a Media row with its
 * remote id (what streaming and deleting use) and remote path; rows of files that are gone from
 * the account are removed. A refused Dropbox token posts the re-link notice (OneDrive's client
 * posts its own).
 */
public final class CloudImporter {
    private static final String TAG = "CloudImporter";
    /**
     * Matched against lower-cased extensions, so "Song.MP3" counts as audio. A name without a dot
     * gives "", which is never in the list.
     */
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "m4a", "aac", "flac", "ogg", "oga", "opus", "wav", "wma", "aif", "aiff");

    private CloudImporter() {
    }

    /** sourceTypeValue: a SourceType value, or -1 for every linked account. */
    public static void importSource(Context context, int sourceTypeValue, int flags) {
        // Accounts are handled one after another. Passing -1 visits every type, and any other
        // value keeps only the matching one.
        for (NGMediaStore.SourceType type : NGMediaStore.SourceType.getAll()) {
            if (sourceTypeValue != -1 && type.getValue() != sourceTypeValue) {
                continue;
            }
            // Each account has its own try, so an error in one account is logged and the remaining
            // accounts are still imported.
            try {
                switch (type) {
                    case Dropbox:
                        if (SettingsUtils.isDropboxLinked(context)) {
                            importDropbox(context);
                        }
                        break;
                    case OneDrive:
                        if (SettingsUtils.isOneDriveLinked(context)) {
                            importOneDrive(context);
                        }
                        break;
                    case GoogleDrive:
                        if (SettingsUtils.isGoogleDriveLinked(context)) {
                            importGoogleDrive(context);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "import error for " + type, e);
            }
        }
    }

    /** One file of an account, as the library stores it. */
    static final class CloudFile {
        /**
         * Dropbox and Google Drive leave mimeType null. Only the OneDrive importer fills metadata,
         * so the other services get titles from file names.
         */
        String remoteId;
        String remotePath;
        String name;
        String folder;
        long size;
        String mimeType;
        MediaMetadataCompat metadata;
    }

    private static void importDropbox(Context context) throws Exception {
        DbxClientV2 client = SettingsUtils.getDropboxClient(context);
        if (client == null) {
            return;
        }
        List<CloudFile> files = new ArrayList<CloudFile>();
        try {
            // Lists from the root path "" recursively. Results arrive in pages, and each later
            // page is fetched with the previous page's cursor until getHasMore is false.
            ListFolderResult result = client.files().listFolderBuilder("").withRecursive(true).start();
            while (true) {
                for (Metadata m : result.getEntries()) {
                    if (m instanceof FileMetadata && isAudio(m.getName())) {
                        FileMetadata f = (FileMetadata) m;
                        CloudFile file = new CloudFile();
                        file.remoteId = f.getId();
                        file.remotePath = f.getPathDisplay();
                        file.name = f.getName();
                        String path = f.getPathDisplay();
                        // The folder is the part before the last slash. For example,
                        // "/Music/a.mp3" gives "/Music", while "/a.mp3" has its slash at index 0
                        // and gives "/".
                        file.folder = path != null && path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : "/";
                        file.size = f.getSize();
                        files.add(file);
                    }
                }
                if (!result.getHasMore()) {
                    break;
                }
                result = client.files().listFolderContinue(result.getCursor());
            }
        } catch (InvalidAccessTokenException | DbxOAuthException e) {
            // Returning here skips store, so a refused token leaves the account's existing rows in
            // place instead of removing them all. Other exceptions propagate to importSource and
            // also skip store.
            Log.e(TAG, "Dropbox token refused", e);
            DropboxActivity.showAuthExpiredNotification(context);
            return;
        }
        store(context, NGMediaStore.SourceType.Dropbox, SettingsStore.getString(context, "DropboxUserId", null), files);
    }

    private static void importOneDrive(Context context) {
        OneDriveClient client = SettingsUtils.getOneDriveClient(context);
        if (client == null) {
            return;
        }
        OneDriveClient.RootPathResolver resolver = new OneDriveClient.RootPathResolver();
        List<CloudFile> files = new ArrayList<CloudFile>();
        do {
            // A false result returns before store, so a failed fetch never deletes rows.
            if (!client.fetchChanges(resolver, AUDIO_EXTENSIONS, new ArrayList())) {
                return;
            }
            for (Object o : resolver.items) {
                OneDriveClient.DriveItem item = (OneDriveClient.DriveItem) o;
                CloudFile file = new CloudFile();
                file.remoteId = item.id;
                file.name = item.name;
                // For example, a parent that resolves to "Music" gives folder "/Music" and
                // remotePath "/Music/song.mp3". An unresolved parent gives "/" and "/song.mp3".
                String folder = resolver.resolvePath(item.parentId);
                file.folder = folder != null ? "/" + folder : "/";
                file.remotePath = (file.folder.endsWith("/") ? file.folder : file.folder + "/") + item.name;
                file.size = item.size;
                file.mimeType = item.mimeType;
                file.metadata = item.audioMetadata;
                files.add(file);
            }
        } while (resolver.nextLink != null);
        store(context, NGMediaStore.SourceType.OneDrive, SettingsStore.getString(context, "OneDriveUserId", null), files);
    }

    private static void importGoogleDrive(Context context) throws Exception {
        GoogleDriveClient client = SettingsUtils.getGoogleDriveClient(context);
        if (client == null) {
            return;
        }
        List<CloudFile> files = new ArrayList<CloudFile>();
        // Files are listed without folder structure, so every file gets folder "/" and a remote
        // path of "/" plus its name.
        for (GoogleDriveClient.DriveFile f : client.listAudioFiles()) {
            CloudFile file = new CloudFile();
            file.remoteId = f.id;
            file.remotePath = "/" + f.name;
            file.name = f.name;
            file.folder = "/";
            file.size = f.size;
            file.mimeType = f.mimeType;
            files.add(file);
        }
        store(context, NGMediaStore.SourceType.GoogleDrive, SettingsUtils.getGoogleDriveUserId(context), files);
    }

    private static boolean isAudio(String name) {
        return AUDIO_EXTENSIONS.contains(MediaLibraryService.extension(name));
    }

    /** The Sources row of an account, created on first use; -1 on failure. */
    static long sourceId(Context context, NGMediaStore.SourceType type, String info) {
        Uri sources = Uri.parse(NGMediaStore.CONTENT_URI_PREFIX + "source");
        // Without info, any Sources row of that type matches, and a new row is inserted without an
        // Info value.
        String selection = info != null ? "Type=? AND Info=?" : "Type=?";
        String[] args = info != null ? new String[]{String.valueOf(type.getValue()), info} : new String[]{String.valueOf(type.getValue())};
        Cursor c = context.getContentResolver().query(sources, new String[]{"_id"}, selection, args, null);
        try {
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            CursorUtils.close(c);
        }
        ContentValues values = new ContentValues();
        values.put("Type", type.getValue());
        if (info != null) {
            values.put("Info", info);
        }
        Uri uri = context.getContentResolver().insert(sources, values);
        // The new row's id is taken from the last path segment of the returned uri.
        return uri != null ? Long.parseLong(uri.getLastPathSegment()) : -1;
    }

    /** Adds rows for new files and removes the rows of files no longer in the account. */
    static void store(Context context, NGMediaStore.SourceType type, String info, List<CloudFile> files) {
        long sourceId = sourceId(context, type, info);
        if (sourceId == -1) {
            Log.e(TAG, "no source for " + type);
            return;
        }
        // Maps RemoteId to the row _id for every row of this source that has a remote id.
        Map<String, Long> known = new HashMap<String, Long>();
        Cursor c = context.getContentResolver().query(NGMediaStore.Media.contentUri, new String[]{"_id", "RemoteId"},
                "SourceId=? AND RemoteId IS NOT NULL", new String[]{String.valueOf(sourceId)}, null);
        try {
            while (c != null && c.moveToNext()) {
                known.put(c.getString(1), c.getLong(0));
            }
        } finally {
            CursorUtils.close(c);
        }
        List<ContentValues> inserts = new ArrayList<ContentValues>();
        for (CloudFile file : files) {
            // Removing the id from known marks the file as still present. Whatever stays in known
            // after the loop belongs to files that are gone. For example, with known {a:1, b:2}
            // and files [a, c], c is inserted and row 2 is deleted.
            if (known.remove(file.remoteId) == null) {
                inserts.add(values(file, sourceId));
            }
        }
        if (!inserts.isEmpty()) {
            // A single bulk insert covers all new rows. An empty list skips the call.
            context.getContentResolver().bulkInsert(NGMediaStore.Media.contentUri, inserts.toArray(new ContentValues[0]));
        }
        for (Long id : known.values()) {
            // Rows are deleted one at a time. An empty file list, such as an account with no
            // audio, removes every row of the source.
            context.getContentResolver().delete(NGMediaStore.Media.contentUri, "_id=?", new String[]{String.valueOf(id)});
        }
        // known.size() is read after the matching loop, so it equals the number of deleted rows.
        Log.i(TAG, type + " import: " + inserts.size() + " added, " + known.size() + " removed");
    }

    private static ContentValues values(CloudFile file, long sourceId) {
        MediaMetadataCompat m = file.metadata;
        // MediaMetadataCompat gives null for a missing string key and 0 for a missing long key.
        // The later > 0 checks therefore leave absent numbers unset.
        String title = m != null ? m.getString(MediaMetadataCompat.METADATA_KEY_TITLE) : null;
        if (TextUtils.isEmpty(title)) {
            int dot = file.name.lastIndexOf('.');
            // Falls back to the file name without its last extension, so "Track.01.mp3" becomes
            // "Track.01". A name like ".mp3" has its dot at index 0 and is kept whole.
            title = dot > 0 ? file.name.substring(0, dot) : file.name;
        }
        String artist = m != null ? m.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) : null;
        String album = m != null ? m.getString(MediaMetadataCompat.METADATA_KEY_ALBUM) : null;
        long trackNumber = m != null ? m.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER) : 0;
        ContentValues values = new ContentValues();
        // Uses the same signature as local scanning, so a cloud track with the same title, artist,
        // album and track number (mod 1000) gets the same key.
        values.put("Signature", MediaLibraryService.signature(title, artist, album, trackNumber));
        // Set only on insert, because existing rows are never rewritten here.
        values.put("DateAdded", System.currentTimeMillis());
        values.put("SourceId", sourceId);
        values.put("RemoteId", file.remoteId);
        values.put("RemotePath", file.remotePath);
        values.put("FileName", file.name);
        values.put("FolderPath", file.folder);
        values.put("Size", file.size);
        values.put("Type", NGMediaStore.MediaType.Audio.getValue());
        values.put("MimeType", file.mimeType);
        values.put("Title", title);
        values.put("SortTitle", FormatUtils.toSortName(title));
        putName(values, "ArtistName", artist);
        putName(values, "AlbumName", album);
        putName(values, "AlbumArtistName", m != null ? m.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST) : null);
        putName(values, "GenreName", m != null ? m.getString(MediaMetadataCompat.METADATA_KEY_GENRE) : null);
        putName(values, "ComposerName", m != null ? m.getString(MediaMetadataCompat.METADATA_KEY_COMPOSER) : null);
        if (trackNumber > 0) {
            values.put("TrackNumber", trackNumber);
        }
        long duration = m != null ? m.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) : 0;
        if (duration > 0) {
            values.put("Duration", duration);
        }
        long year = m != null ? m.getLong(MediaMetadataCompat.METADATA_KEY_YEAR) : 0;
        if (year > 0) {
            values.put("Year", year);
        }
        return values;
    }

    private static void putName(ContentValues values, String key, String value) {
        // Empty or null values are stored as NULL, and other values are trimmed first.
        if (TextUtils.isEmpty(value)) {
            values.putNull(key);
        } else {
            values.put(key, value.trim());
        }
    }
}
