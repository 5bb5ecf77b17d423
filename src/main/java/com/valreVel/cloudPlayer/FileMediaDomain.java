/*
 * Builds a playable MediaItem for one queue entry whose id is a URI string, reading its tags and
 * embedded artwork with a metadata retriever. The tags are trimmed and given fallbacks, then
 * packed into a MediaMetadataCompat. A lowercase title, artist and album key, run through
 * BytesCipher, names both the item and its cached artwork file. Any failure to read metadata or
 * encode the key yields null instead of an item.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.media.DTMediaMetadataRetriever;
import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaStore;

import java.io.File;

import unnamed.BaseItemProvider;
import unnamed.BytesCipher;
import unnamed.MediaItem;
import unnamed.MetadataHelper;

public class FileMediaDomain extends BaseItemProvider {
    public FileMediaDomain(Context context) {
        super(context);
    }

    @Override
    public MediaItem getMediaItem(Object queueEntryId) {
        final Uri uri = Uri.parse((String) queueEntryId);

        // Only file URIs get a size from disk; any other scheme starts at -1 and relies on the
        // "size" tag below.
        long size = "file".equals(uri.getScheme())
                ? (new File(uri.getPath()).length())
                : -1L;

        NGMediaStore.AudioCodec audioCodec = NGMediaStore.AudioCodec.Unknown;

        String mimeType;
        String title, artist, album, albumArtist, genre, duration, codecAudio, sizeFromMetadata;

        byte[] artworkData = null;

        // The finally block releases the retriever on every path, including the early null return
        // from the catch.
        DTMediaMetadataRetriever retriever = new DTMediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri, null);

            title = retriever.extractMetadata("title");
            artist = retriever.extractMetadata("artist");
            album = retriever.extractMetadata("album");
            albumArtist = retriever.extractMetadata("album_artist");
            genre = retriever.extractMetadata("genre");
            duration = retriever.extractMetadata("duration");
            retriever.extractMetadata("compilation");
            mimeType = retriever.extractMetadata("mimetype");
            codecAudio = retriever.extractMetadata("codec_audio");
            sizeFromMetadata = retriever.extractMetadata("size");

            audioCodec = NGMediaStore.AudioCodec.fromName(codecAudio);
            artworkData = retriever.getEmbeddedPicture();
        }
        catch (Exception ex) {
            Log.d("FileMediaDomain", "error getting metadata for uri=" + uri);
            return null;
        }
        finally {
            retriever.release();
        }

        // A parseable "size" tag overrides the disk length, and an unparseable one silently keeps
        // the earlier value (disk length or -1).
        if (!TextUtils.isEmpty(sizeFromMetadata)) {
            try {
                size = Long.parseLong(sizeFromMetadata);
            }
            catch (Exception ignored) {
            }
        }

        if (!TextUtils.isEmpty(title)) {
            title = title.trim();
        }
        if (!TextUtils.isEmpty(artist)) {
            artist = artist.trim();
        }
        if (!TextUtils.isEmpty(album)) {
            album = album.trim();
        }
        if (!TextUtils.isEmpty(albumArtist)) {
            albumArtist = albumArtist.trim();
        }
        if (!TextUtils.isEmpty(genre)) {
            genre = genre.trim();
        }
        if (!TextUtils.isEmpty(duration)) {
            duration = duration.trim();
        }

        // With no usable title tag, the file name minus its last extension is used, e.g.
        // "/music/song.mp3" gives "song" and "a.tar.gz" gives "a.tar".
        if (TextUtils.isEmpty(title)) {
            title = new File(uri.getPath()).getName();
            int dotIdx = title.lastIndexOf('.');
            if (dotIdx != -1) {
                title = title.substring(0, dotIdx);
            }
        }

        if (!TextUtils.isEmpty(genre)) {
            genre = MediaStoreHelper.normalizeGenre(genre);
        }

        // A missing or unparseable duration is logged and left at 0, so METADATA_KEY_DURATION is
        // always written.
        long durationInt = 0;
        if (!TextUtils.isEmpty(duration)) {
            try {
                durationInt = Long.parseLong(duration);
            }
            catch (Exception ex) {
                Log.e("FileMediaDomain", "duration parse error: " + uri, ex);
            }
        }

        // Missing artist or album become "<unknown>", e.g. "A|song|<unknown>|<unknown>"; tracks
        // whose lowercased title, artist and album match produce the same key and so share one
        // artwork file.
        StringBuilder desc = new StringBuilder();
        desc.append("A|")
                .append(title.toLowerCase())
                .append("|")
                .append(!TextUtils.isEmpty(artist) ? artist.toLowerCase() : "<unknown>")
                .append("|")
                .append(!TextUtils.isEmpty(album) ? album.toLowerCase() : "<unknown>");

        String fileName;
        try {
            fileName = BytesCipher.encode(desc.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
            Log.e("FileMediaDomain", "encoding error: " + uri, ex);
            return null;
        }

        android.support.v4.media.MediaMetadataCompat.Builder metadata =
                new android.support.v4.media.MediaMetadataCompat.Builder();
        // The media id is the runtime class name, a colon, then the raw queue entry id.
        metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                String.format("%s:%s", getClass().getName(), queueEntryId));

        metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);

        if (!TextUtils.isEmpty(artist)) {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
        }

        if (!TextUtils.isEmpty(album)) {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
        }

        if (!TextUtils.isEmpty(albumArtist)) {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtist);
        }

        if (!TextUtils.isEmpty(genre)) {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre);
        }

        metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationInt);

        if (artworkData != null) {
            // Artwork is written into the cache directory under the encoded key, and both art URIs
            // are set only when the save reports success.
            File outputFile = new File(context.getCacheDir(), fileName);

            ArtworkUtils.Companion.SaveResult result = ArtworkUtils.Companion.saveArtworkFile(context,
                    artworkData, outputFile);

            if (result != null && result.getSuccess()) {
                String artworkPath = outputFile.getPath();
                metadata.putString(MediaMetadataCompat.METADATA_KEY_ART_URI,
                        "file://" + artworkPath);
                metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                        "file://" + artworkPath);
            }
        }

        MetadataHelper.putValue(metadata, "android.media.metadata.CODEC_AUDIO", audioCodec.getValue());

        return new MediaItem(uri, size, fileName, mimeType, metadata.build());
    }
}
