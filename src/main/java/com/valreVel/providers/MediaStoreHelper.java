package com.valreVel.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.content.ContentUris;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import unnamed.CloudPlaylist;
import unnamed.CloudPlaylistItem;
import unnamed.CursorUtils;
import unnamed.MediaItem;
import unnamed.VoiceSearchParams;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.QueryIds;
import unnamed.VoiceSearchParams;

/**
 * Library helpers that go through the media provider: the cloud copies of playlists, the ids of
 * the tracks under an album, artist, genre, composer, folder or playlist, genre names and the
 * playlist folder.
 */
public final class MediaStoreHelper {
    /** ID3v1 genre names, indexed by their number (as in "(13)" or "13"). */
    private static final String[] ID3_GENRES = {"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk",
            "Grunge", "Hip-Hop", "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock",
            "Techno", "Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno",
            "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical", "Instrumental", "Acid",
            "House", "Game", "Sound Clip", "Gospel", "Noise", "AlternRock", "Bass", "Soul", "Punk", "Space",
            "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic", "Darkwave",
            "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult",
            "Gangsta", "Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave",
            "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka",
            "Retro", "Musical", "Rock & Roll", "Hard Rock"};

    private static final String BANNED_FOLDERS_KEY = "BannedFolders";

    private MediaStoreHelper() {
    }

    /** The folders left out of the library, kept in the app's settings. */
    public static String[] getBannedFolders(Context context) {
        Set<String> set = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getStringSet(BANNED_FOLDERS_KEY, null);
        return set == null ? new String[0] : new TreeSet<>(set).toArray(new String[0]);
    }

    public static boolean hasBannedFolders(Context context) {
        return getBannedFolders(context).length > 0;
    }

    /** The settings screen's banned-folders list: the folders picked there are banned no longer. */
    public static void setBannedFolders(Context context, Set<String> folders) {
        Set<String> banned = new TreeSet<>(java.util.Arrays.asList(getBannedFolders(context)));
        banned.removeAll(folders);
        putBannedFolders(context, banned);
    }

    static void putBannedFolders(Context context, Set<String> folders) {
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putStringSet(BANNED_FOLDERS_KEY, new TreeSet<>(folders)).apply();
    }

    /** "(13)", "13" and "(13)Pop" become "Pop"; other names are trimmed; empty gives null. */
    public static String normalizeGenre(String genre) {
        if (genre == null) return null;
        String g = genre.trim();
        if (g.isEmpty()) return null;
        String number = null;
        if (g.startsWith("(")) {
            int close = g.indexOf(')');
            if (close > 1) {
                number = g.substring(1, close);
                String rest = g.substring(close + 1).trim();
                if (!rest.isEmpty()) return rest;
            }
        } else if (g.matches("\\d+")) {
            number = g;
        }
        if (number != null && number.matches("\\d+")) {
            int index = Integer.parseInt(number);
            if (index < ID3_GENRES.length) return ID3_GENRES[index];
        }
        return g;
    }

    /** Whether the system media scanner is scanning external storage right now (browse: empty-list text). */
    public static boolean isScanning(Context context) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MediaStore.getMediaScannerUri(),
                    new String[]{MediaStore.MEDIA_SCANNER_VOLUME}, null, null, null);
            return c != null && c.getCount() == 1 && c.moveToFirst() && "external".equals(c.getString(0));
        } catch (Exception e) {
            return false;
        } finally {
            CursorUtils.close(c);
        }
    }

    /** The folder that playlists are written to as .m3u files. */
    public static File getPlaylistFolder(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "Playlists");
    }

    public static String formatDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    /**
     * The .m3u/.m3u8 playlists in the playlist folder: name (file name without extension) to the
     * paths it lists (relative ones resolved against the folder). Null when there is no folder.
     */
    public static HashMap<String, ArrayList<String>> getPlaylists(Context context) {
        File folder = getPlaylistFolder(context);
        File[] files = folder.listFiles();
        if (files == null) return null;
        HashMap<String, ArrayList<String>> playlists = new HashMap<>();
        for (File file : files) {
            String name = file.getName();
            String lower = name.toLowerCase(Locale.ROOT);
            if (!lower.endsWith(".m3u") && !lower.endsWith(".m3u8")) continue;
            ArrayList<String> paths = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    paths.add(line.startsWith("/") ? line : new File(folder, line).getPath());
                }
            } catch (IOException e) {
                continue;
            }
            playlists.put(name.substring(0, name.lastIndexOf('.')), paths);
        }
        return playlists;
    }

    /**
     * Makes a normal playlist of the library tracks at the paths, in their order (an existing
     * playlist of that name gets these members instead of its own). Returns the number of tracks
     * added; paths not in the library are skipped.
     */
    public static int importPlaylist(Context context, String name, String[] paths) {
        ArrayList<String> signatures = new ArrayList<>();
        for (String path : paths) {
            Cursor c = context.getContentResolver().query(NGMediaStore.Media.contentUri, new String[]{"Signature"},
                    "LocalPath=?", new String[]{path}, null);
            try {
                if (c != null && c.moveToFirst()) signatures.add(c.getString(0));
            } finally {
                CursorUtils.close(c);
            }
        }
        if (signatures.isEmpty()) return 0;
        long id = -1;
        Cursor c = context.getContentResolver().query(NGMediaStore.Collection2.contentUri, new String[]{"_id"},
                "Name=? AND Type=?", new String[]{name, String.valueOf(NGMediaStore.PlaylistType.Normal.getValue())}, null);
        try {
            if (c != null && c.moveToFirst()) id = c.getLong(0);
        } finally {
            CursorUtils.close(c);
        }
        if (id == -1) {
            ContentValues values = new ContentValues();
            values.put("Name", name);
            values.put("Type", NGMediaStore.PlaylistType.Normal.getValue());
            Uri uri = context.getContentResolver().insert(NGMediaStore.Collection2.contentUri, values);
            if (uri == null) return 0;
            id = Long.parseLong(uri.getLastPathSegment());
        } else {
            context.getContentResolver().delete(NGMediaStore.Collection2.Members.getItemUri(id), null, null);
        }
        ContentValues[] rows = new ContentValues[signatures.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put("Signature", signatures.get(i));
            rows[i].put("PlayOrder", i);
        }
        return context.getContentResolver().bulkInsert(NGMediaStore.Collection2.Members.getItemUri(id), rows);
    }

    /** The local playlist linked to the cloud playlist id, with its cloud form; null if none. */
    public static Pair<Long, CloudPlaylist> findPlaylist(Context context, String remoteId) {
        List<Pair<Long, CloudPlaylist>> list = queryPlaylists(context, "RemoteId=?", new String[]{remoteId});
        return list.isEmpty() ? null : list.get(0);
    }

    /** The normal playlists with that name, each with its cloud form. */
    public static List<Pair<Long, CloudPlaylist>> findPlaylistsByName(Context context, String name) {
        return queryPlaylists(context, "Name=? AND Type=?",
                new String[]{name, String.valueOf(NGMediaStore.PlaylistType.Normal.getValue())});
    }

    private static List<Pair<Long, CloudPlaylist>> queryPlaylists(Context context, String selection, String[] args) {
        List<Pair<Long, CloudPlaylist>> list = new ArrayList<>();
        Cursor c = context.getContentResolver().query(NGMediaStore.Collection2.contentUri,
                new String[]{"_id", "Name", "DateAdded", "DateModified"}, selection, args, null);
        try {
            while (c != null && c.moveToNext()) {
                CloudPlaylist playlist = new CloudPlaylist();
                playlist.name = c.getString(1);
                playlist.dateCreated = c.getLong(2);
                playlist.dateModified = c.getLong(3);
                playlist.items = readItems(context, c.getLong(0));
                list.add(new Pair<>(c.getLong(0), playlist));
            }
        } finally {
            CursorUtils.close(c);
        }
        return list;
    }

    private static List<CloudPlaylistItem> readItems(Context context, long playlistId) {
        List<CloudPlaylistItem> items = new ArrayList<>();
        Cursor c = context.getContentResolver().query(NGMediaStore.Collection2.Members.getItemUri(playlistId),
                new String[]{"Collection_Media.Signature", "FileName"}, null, null, "PlayOrder");
        try {
            while (c != null && c.moveToNext()) {
                CloudPlaylistItem item = new CloudPlaylistItem();
                item.s = c.getString(0);
                item.f = c.getString(1);
                items.add(item);
            }
        } finally {
            CursorUtils.close(c);
        }
        return items;
    }

    /** Creates a local playlist from a cloud playlist and links the two. */
    public static long insertPlaylist(Context context, String remoteId, CloudPlaylist playlist) {
        ContentValues values = new ContentValues();
        values.put("RemoteId", remoteId);
        values.put("Name", playlist.name);
        values.put("Type", NGMediaStore.PlaylistType.Normal.getValue());
        if (playlist.dateCreated != null) values.put("DateAdded", playlist.dateCreated);
        if (playlist.dateModified != null) values.put("DateModified", playlist.dateModified);
        values.put("FromCloud", Boolean.TRUE);
        Uri uri = context.getContentResolver().insert(NGMediaStore.Collection2.contentUri, values);
        if (uri == null) return -1;
        long id = Long.parseLong(uri.getLastPathSegment());
        writeItems(context, id, playlist);
        return id;
    }

    /** Gives the local playlist the cloud playlist's name, date and members. */
    public static void updatePlaylist(Context context, String remoteId, long id, CloudPlaylist playlist) {
        ContentValues values = new ContentValues();
        values.put("RemoteId", remoteId);
        values.put("Name", playlist.name);
        if (playlist.dateModified != null) values.put("DateModified", playlist.dateModified);
        values.put("FromCloud", Boolean.TRUE);
        context.getContentResolver().update(NGMediaStore.Collection2.getCollectionUri(id), values, null, null);
        context.getContentResolver().delete(NGMediaStore.Collection2.Members.getItemUri(id), null, null);
        writeItems(context, id, playlist);
    }

    private static void writeItems(Context context, long id, CloudPlaylist playlist) {
        if (playlist.items == null || playlist.items.isEmpty()) return;
        ContentValues[] rows = new ContentValues[playlist.items.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put("Signature", playlist.items.get(i).s);
            rows[i].put("PlayOrder", i);
        }
        context.getContentResolver().bulkInsert(NGMediaStore.Collection2.Members.getItemUri(id), rows);
    }

    /**
     * The media ids under one item of a list: the tracks of an album, artist, album artist, genre,
     * composer or folder, or the members of a playlist (smart ones included); a media uri gives
     * the id itself. Null when the query fails.
     */
    public static ArrayList<Long> getMediaIds(Context context, long itemId, Uri uri) {
        String uriText = uri.toString();
        String id = String.valueOf(itemId);
        if (uriText.startsWith(NGMediaStore.Collection2.contentUri.toString())) {
            return queryIds(context, NGMediaStore.Collection2.Members.getItemUri(itemId), "MediaId", null, null, null);
        }
        String selection;
        String order = "SortAlbumName, TrackNumber, SortTitle";
        if (uri.equals(NGMediaStore.Albums.contentUri)) {
            selection = "AlbumId=?";
            order = "TrackNumber, SortTitle";
        } else if (uri.equals(NGMediaStore.Artists.albumArtistsUri)) {
            selection = "AlbumArtistId=?";
        } else if (uri.equals(NGMediaStore.Artists.artistsUri)) {
            selection = "ArtistId=?";
        } else if (uri.equals(NGMediaStore.Genres.contentUri)) {
            selection = "GenreId=?";
        } else if (uri.equals(NGMediaStore.Composers.contentUri)) {
            selection = "ComposerId=?";
        } else if (uri.equals(NGMediaStore.Folders.contentUri)) {
            // the folder's own tracks and those of its sub-folders, as the folder list's multi-select takes them
            selection = "FolderId IN (WITH RECURSIVE Sub(Id) AS (SELECT CAST(? AS INTEGER) UNION ALL SELECT Folders._id FROM Folders JOIN Sub ON Folders.ParentId=Sub.Id) SELECT Id FROM Sub)";
            order = "FileName";
        } else {
            ArrayList<Long> single = new ArrayList<>();
            single.add(itemId);
            return single;
        }
        return queryIds(context, NGMediaStore.Media.contentUri, "_id", selection, new String[]{id}, order);
    }

    /** Album and album artist names of an album (for the artwork picker). */
    public static final class AlbumInfo {
        public String album;
        public String albumArtist;
    }

    /** The album's names, read from its first track; null when the album has no tracks. */
    public static AlbumInfo getAlbumInfo(Context context, long albumId) {
        Cursor c = context.getContentResolver().query(NGMediaStore.Media.contentUri,
                new String[]{"AlbumName", "AlbumArtistName"}, "AlbumId=?", new String[]{String.valueOf(albumId)},
                "TrackNumber");
        if (c == null) return null;
        try {
            if (!c.moveToFirst()) return null;
            AlbumInfo info = new AlbumInfo();
            info.album = c.getString(0);
            info.albumArtist = c.getString(1);
            return info;
        } finally {
            CursorUtils.close(c);
        }
    }

    /** The ids of the album's tracks, in track order. */
    public static ArrayList<Long> getAlbumTrackIds(Context context, long albumId) {
        return getMediaIds(context, albumId, NGMediaStore.Albums.contentUri);
    }

    /** The name of an artist (or album artist), null when there is no such artist. */
    public static String getArtistName(Context context, long artistId) {
        Cursor c = context.getContentResolver().query(NGMediaStore.Artists.getItemUri(artistId),
                new String[]{"Name"}, null, null, null);
        if (c == null) return null;
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            CursorUtils.close(c);
        }
    }

    // ---- player shell: playlists, ringtone, rename, keep offline, ban folder, search ----

    /** The library id of the song stored at this file path, -1 when there is none. */
    public static long getMediaIdForPath(Context context, String path) {
        return QueryIds.queryLong(context, NGMediaStore.Media.contentUri, "_id", "LocalPath=?", new String[]{path}, null, -1L);
    }

    /** The system media store's content uri of a file, null when the system does not know it. */
    public static Uri getContentUriForFile(Context context, File file) {
        Uri filesUri = MediaStore.Files.getContentUri("external");
        long id = QueryIds.queryLong(context, filesUri, MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null, -1L);
        return id == -1L ? null : ContentUris.withAppendedId(filesUri, id);
    }

    /**
     * Creates a playlist named name holding the given media ids (none when null). Returns how many
     * songs were added, 0 for an empty playlist, -1 when the playlist could not be created.
     */
    public static int createPlaylist(Context context, String name, Object[] mediaIds) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("Type", NGMediaStore.PlaylistType.Normal.getValue());
        Uri uri = context.getContentResolver().insert(NGMediaStore.Collection2.contentUri, values);
        if (uri == null) return -1;
        long playlistId = Long.parseLong(uri.getLastPathSegment());
        if (mediaIds == null || mediaIds.length == 0) return 0;
        Long[] ids = new Long[mediaIds.length];
        for (int i = 0; i < ids.length; i++) ids[i] = ((Number) mediaIds[i]).longValue();
        return addToPlaylist(context, playlistId, ids);
    }

    /** Appends the media ids to the end of a playlist; returns how many were added. */
    public static int addToPlaylist(Context context, Long playlistId, Long[] mediaIds) {
        if (playlistId == null || mediaIds == null || mediaIds.length == 0) return 0;
        Uri membersUri = NGMediaStore.Collection2.Members.getItemUri(playlistId);
        int order = (int) QueryIds.count(context, membersUri, null, null);
        ArrayList<ContentValues> rows = new ArrayList<>();
        for (Long mediaId : mediaIds) {
            String signature = QueryIds.queryString(context, NGMediaStore.Media.getItemUri(mediaId), "Signature",
                    null, null, null, null);
            if (signature == null) continue;
            ContentValues row = new ContentValues();
            row.put("Signature", signature);
            row.put("PlayOrder", order++);
            rows.add(row);
        }
        if (rows.isEmpty()) return 0;
        return context.getContentResolver().bulkInsert(membersUri, rows.toArray(new ContentValues[0]));
    }

    /** Makes the song with this library id the phone's ringtone. */
    public static boolean setRingtone(Context context, long mediaId) {
        String path = QueryIds.queryString(context, NGMediaStore.Media.getItemUri(mediaId), "LocalPath", null, null,
                null, null);
        return setRingtoneFile(context, path);
    }

    /** Makes the item's local file the phone's ringtone; false for items without a local file. */
    public static boolean setRingtoneForItem(Context context, MediaItem item) {
        return item != null && setRingtoneFile(context, item.getFilePath());
    }

    private static boolean setRingtoneFile(Context context, String path) {
        if (path == null) return false;
        Uri uri = getContentUriForFile(context, new File(path));
        if (uri == null) return false;
        try {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            return true;
        } catch (Exception e) {
            Logger.error("MediaStoreHelper", "setRingtone error for " + path, e);
            return false;
        }
    }

    /** Renames a list item (a playlist): its Name and SortName. */
    public static void updateItemName(Context context, Uri listUri, long itemId, String name) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("SortName", name);
        if (context.getContentResolver().update(ContentUris.withAppendedId(listUri, itemId), values, null, null) != 1)
            Logger.error("MediaStoreHelper", "rename failed for " + listUri + "/" + itemId);
    }

    /**
     * Keep offline: pins (or unpins) songs, playlists or folders; pinned cloud items are downloaded
     * by the offline cache.
     */
    public static void updateItems(Context context, Uri listUri, Long[] itemIds, boolean keepOffline) {
        if (!NGMediaStore.Media.contentUri.equals(listUri) && !NGMediaStore.Collection2.contentUri.equals(listUri)
                && !NGMediaStore.Folders.contentUri.equals(listUri)) {
            Logger.error("MediaStoreHelper", "keep offline not supported for " + listUri);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("Pinned", keepOffline ? 1 : 0);
        for (Long id : itemIds) {
            context.getContentResolver().update(ContentUris.withAppendedId(listUri, id), values, null, null);
        }
    }

    /** Full path of a library folder (its names up the parent chain), null when unknown. */
    public static String getFolderPath(Context context, long folderId) {
        StringBuilder path = new StringBuilder();
        long id = folderId;
        for (int depth = 0; id > 0 && depth < 64; depth++) {
            Cursor c = context.getContentResolver().query(NGMediaStore.Folders.getItemUri(id),
                    new String[]{"Name", "ParentId"}, null, null, null);
            if (c == null) return null;
            try {
                if (!c.moveToFirst()) return depth == 0 ? null : path.toString();
                path.insert(0, c.getString(0));
                if (depth > 0 || path.length() == 0 || path.charAt(0) != '/') path.insert(0, '/');
                id = c.isNull(1) ? 0 : c.getLong(1);
            } finally {
                CursorUtils.close(c);
            }
        }
        String result = path.toString().replaceAll("/+", "/");
        return result.isEmpty() ? null : result;
    }

    /** Adds the folder to the banned folders, which library scans leave out. */
    public static void banFolder(Context context, long folderId) {
        String path = getFolderPath(context, folderId);
        if (path == null) {
            Logger.error("MediaStoreHelper", "banFolder: unknown folder " + folderId);
            return;
        }
        Set<String> banned = new java.util.HashSet<>(java.util.Arrays.asList(getBannedFolders(context)));
        banned.add(path);
        putBannedFolders(context, banned);
    }

    /**
     * The songs a "play from search" request asks for: any songs for an empty query, else those
     * whose genre, artist, album or title match the request's focus, or any of them when it has
     * none.
     */
    public static ArrayList<Long> searchMediaIds(Context context, VoiceSearchParams params) {
        Uri uri = NGMediaStore.Media.contentUri;
        if (params.isAny)
            return queryIds(context, uri, "_id", null, null, "RANDOM()");
        ArrayList<String> clauses = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        if (params.isUnstructured) {
            String like = "%" + params.query + "%";
            clauses.add("(Title LIKE ? OR ArtistName LIKE ? OR AlbumName LIKE ?)");
            args.add(like);
            args.add(like);
            args.add(like);
        } else {
            if (params.genre != null && (params.isGenreFocus || params.isArtistFocus || params.isAlbumFocus || params.isSongFocus)) {
                ArrayList<Long> genres = queryIds(context, NGMediaStore.Genres.contentUri, "_id", "Name LIKE ?",
                        new String[]{params.genre}, null);
                if (genres != null && !genres.isEmpty())
                    clauses.add("GenreId IN (" + TextUtils.join(",", genres) + ")");
                else if (params.isGenreFocus)
                    return new ArrayList<>();
            }
            if (params.artist != null) {
                clauses.add("(ArtistName LIKE ? OR AlbumArtistName LIKE ?)");
                args.add(params.artist);
                args.add(params.artist);
            }
            if (params.album != null) {
                clauses.add("AlbumName LIKE ?");
                args.add(params.album);
            }
            if (params.song != null) {
                clauses.add("Title LIKE ?");
                args.add(params.song);
            }
            if (clauses.isEmpty()) {
                String like = "%" + params.query + "%";
                clauses.add("(Title LIKE ? OR ArtistName LIKE ? OR AlbumName LIKE ?)");
                args.add(like);
                args.add(like);
                args.add(like);
            }
        }
        String order = params.isSongFocus || params.isUnstructured ? null : "SortAlbumName, TrackNumber, SortTitle";
        return queryIds(context, uri, "_id", TextUtils.join(" AND ", clauses), args.toArray(new String[0]), order);
    }

    private static ArrayList<Long> queryIds(Context context, Uri uri, String column, String selection, String[] args,
                                            String order) {
        Cursor c = context.getContentResolver().query(uri, new String[]{column}, selection, args, order);
        if (c == null) return null;
        try {
            ArrayList<Long> ids = new ArrayList<>(c.getCount());
            while (c.moveToNext()) ids.add(c.getLong(0));
            return ids;
        } finally {
            CursorUtils.close(c);
        }
    }

}
