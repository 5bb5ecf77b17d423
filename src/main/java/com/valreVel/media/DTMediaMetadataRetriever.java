/*
 * Reads tag values, duration, type, codec name, size and pictures from a local file or URI,
 * choosing one of two readers when it is opened. setDataSource first clears the previous item
 * through release, then either keeps a jaudiotagger AudioFile (local files it can parse) or opens
 * a platform MediaMetadataRetriever. After that, extractMetadata and getEmbeddedPicture ask the
 * AudioFile whenever one is held and otherwise the retriever, while getFrameAtTime only ever asks
 * the retriever. The file field outlives the jaudiotagger attempt, so a local file read by the
 * platform still reports its size from disk.
 */
package com.valreVel.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;

/**
 * Reads a media item's metadata and embedded picture by string keys ("title", "artist", "album",
 * "album_artist", "genre", "composer", "year", "track", "disc", "duration" in ms, "compilation",
 * "mimetype", "codec_audio" as a codec name such as "mp3", "flac" or "pcm_s16le", "size" in
 * bytes). Local files are read with jaudiotagger; other URIs (content:, http(s): with their
 * request headers) and files jaudiotagger can't read go through android.media.MediaMetadataRetriever.
 */
public class DTMediaMetadataRetriever {

    /** jaudiotagger logs every frame it reads; held here so the level set below stays. */
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    static {
        // WARNING hides jaudiotagger's per-frame info messages and keeps its warnings and errors;
        // the static block runs once per class load, before any file is read.
        TAGGER_LOG.setLevel(Level.WARNING);
        TagOptionSingleton.getInstance().setAndroid(true);
    }

    /**
     * Maps this class's string keys to platform retriever constants for the non-jaudiotagger path;
     * "codec_audio" and "size" are absent because extractMetadata derives them itself.
     */
    private static final Map<String, Integer> PLATFORM_KEYS = new HashMap<>();

    static {
        PLATFORM_KEYS.put("title", MediaMetadataRetriever.METADATA_KEY_TITLE);
        PLATFORM_KEYS.put("artist", MediaMetadataRetriever.METADATA_KEY_ARTIST);
        PLATFORM_KEYS.put("album", MediaMetadataRetriever.METADATA_KEY_ALBUM);
        PLATFORM_KEYS.put("album_artist", MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        PLATFORM_KEYS.put("genre", MediaMetadataRetriever.METADATA_KEY_GENRE);
        PLATFORM_KEYS.put("composer", MediaMetadataRetriever.METADATA_KEY_COMPOSER);
        PLATFORM_KEYS.put("year", MediaMetadataRetriever.METADATA_KEY_YEAR);
        PLATFORM_KEYS.put("track", MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        PLATFORM_KEYS.put("disc", MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
        PLATFORM_KEYS.put("duration", MediaMetadataRetriever.METADATA_KEY_DURATION);
        PLATFORM_KEYS.put("compilation", MediaMetadataRetriever.METADATA_KEY_COMPILATION);
        PLATFORM_KEYS.put("mimetype", MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
    }

    // jaudiotagger side (local files)
    private AudioFile audioFile;
    /**
     * Set for every scheme-less or file: URI, also when the platform retriever ends up reading it,
     * and used for the size, the extension-based MIME type and the codec fallback.
     */
    private File file;
    // platform side (everything else)
    private MediaMetadataRetriever retriever;
    /**
     * Only filled for content: URIs whose provider reports OpenableColumns.SIZE; stays null for
     * http(s), for other schemes and when the provider gives no size.
     */
    private Long contentSize;

    /**
     * Opens the item. headers are the HTTP request headers for http(s) URIs (may be null).
     * Throws when the item can't be read at all.
     */
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        // Clears both readers first; otherwise an AudioFile left from the previous item would keep
        // answering extractMetadata for the new one.
        release();
        String scheme = uri.getScheme();
        // A URI without a scheme is handled as a plain path, just like file:.
        if (scheme == null || "file".equals(scheme)) {
            file = new File(uri.getPath());
            // A missing local file fails here, before either reader is tried.
            if (!file.exists()) {
                throw new java.io.FileNotFoundException(file.getPath());
            }
            try {
                // On success the retriever stays null, so every later query is answered from the
                // tags and audio header alone.
                audioFile = AudioFileIO.read(file);
                return;
            } catch (Exception e) {
                // not a format jaudiotagger knows (or a video): the platform retriever reads it
                audioFile = null;
            }
        }
        retriever = new MediaMetadataRetriever();
        try {
            // file is non-null here only when a local file fell through jaudiotagger, so the
            // platform reads the same path.
            if (file != null) {
                retriever.setDataSource(file.getPath());
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                // The platform call is given an empty map instead of null when no headers came
                // with the URI.
                retriever.setDataSource(uri.toString(), headers != null ? headers : new HashMap<String, String>());
            } else {
                retriever.setDataSource(context, uri);
                // Only this branch looks up a content size; querySize itself returns null for
                // anything but content: URIs.
                contentSize = querySize(context, uri);
            }
        } catch (RuntimeException e) {
            // Platform setDataSource reports unreadable sources with runtime exceptions; release
            // also clears file, so no half-open state remains, and the caller gets a checked
            // IOException with the cause attached.
            release();
            throw new IOException("error opening " + uri + ": " + e.getMessage(), e);
        }
    }

    private static Long querySize(Context context, Uri uri) {
        if (!"content".equals(uri.getScheme())) {
            return null;
        }
        // Asks the provider for the single SIZE column; try-with-resources closes the cursor, and
        // a null cursor (unknown URI) falls through to null.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            // An empty result or a NULL size column counts as unknown; any provider exception is
            // also swallowed into null.
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Same as {@link #setDataSource(Context, Uri, Map)}. */
    public void open(Context context, Uri uri, Map<String, String> headers) throws IOException {
        setDataSource(context, uri, headers);
    }

    /** The value for the key (see the class comment), or null when the item has none. */
    public String extractMetadata(String key) {
        // When tags were read there is no fallback: a key the tags lack returns null even if the
        // platform could have supplied it.
        if (audioFile != null) {
            return extractFromTags(key);
        }
        if (retriever == null) {
            return null;
        }
        // The two derived keys: the codec comes from the platform's MIME type, the size from the
        // local file if any, else the content size.
        switch (key) {
            case "codec_audio":
                return codecForMime(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
            case "size":
                if (file != null) {
                    return String.valueOf(file.length());
                }
                return contentSize != null ? String.valueOf(contentSize) : null;
        }
        // Keys in neither the switch nor the map return null.
        Integer platformKey = PLATFORM_KEYS.get(key);
        return platformKey != null ? retriever.extractMetadata(platformKey) : null;
    }

    private String extractFromTags(String key) {
        // Either may be null (an untagged file, or no header); field and the header checks below
        // turn that into null results.
        Tag tag = audioFile.getTag();
        AudioHeader header = audioFile.getAudioHeader();
        switch (key) {
            case "title":
                return field(tag, FieldKey.TITLE);
            case "artist":
                return field(tag, FieldKey.ARTIST);
            case "album":
                return field(tag, FieldKey.ALBUM);
            case "album_artist":
                return field(tag, FieldKey.ALBUM_ARTIST);
            case "genre":
                return field(tag, FieldKey.GENRE);
            case "composer":
                return field(tag, FieldKey.COMPOSER);
            case "year":
                return field(tag, FieldKey.YEAR);
            case "track":
                return field(tag, FieldKey.TRACK);
            case "disc":
                return field(tag, FieldKey.DISC_NO);
            case "compilation":
                String c = field(tag, FieldKey.IS_COMPILATION);
                // Normalizes the compilation flag: "1" or any case of "true" give "1", any other
                // non-empty value ("0", "yes") gives "0", an absent field stays null.
                return c == null ? null : ("1".equals(c) || "true".equalsIgnoreCase(c) ? "1" : "0");
            case "duration":
                if (header == null) {
                    return null;
                }
                // The header gives seconds as a double; for example 183.4567 s becomes 183457 ms.
                return String.valueOf(Math.round(header.getPreciseTrackLength() * 1000));
            case "mimetype":
                // file is never null on this path because audioFile is only set for local files;
                // an unknown extension yields null.
                return mimeForExtension(extension(file.getName()));
            case "codec_audio":
                return codecForHeader(header, extension(file.getName()));
            case "size":
                return String.valueOf(file.length());
        }
        return null;
    }

    private static String field(Tag tag, FieldKey key) {
        if (tag == null) {
            return null;
        }
        try {
            String value = tag.getFirst(key);
            // An empty tag value counts as absent, so callers never see "".
            return (value == null || value.isEmpty()) ? null : value;
        } catch (Exception e) {
            // Any error reading the field, such as a key the tag format does not support, is
            // reported as null.
            return null;
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        // Takes the text after the last dot, so "live.set.MP3" gives "mp3"; Locale.US keeps the
        // lowercase locale-independent, and a name without a dot gives "", which matches no case.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String mimeForExtension(String ext) {
        switch (ext) {
            case "mp3":
                return "audio/mpeg";
            case "flac":
                return "audio/flac";
            case "m4a":
            case "m4b":
            case "m4p":
            case "mp4":
                return "audio/mp4";
            case "ogg":
            case "oga":
                return "audio/ogg";
            case "opus":
                return "audio/opus";
            case "wav":
                return "audio/wav";
            case "aif":
            case "aiff":
            case "aifc":
                return "audio/aiff";
            case "wma":
            case "asf":
                return "audio/x-ms-wma";
            case "dsf":
            case "dff":
                return "audio/x-dsf";
        }
        return null;
    }

    /** The codec name for jaudiotagger's encoding description ("MPEG-1 Layer 3", "FLAC 16 bits"...). */
    private static String codecForHeader(AudioHeader header, String ext) {
        // Substring checks on the lowercased description, first match wins; for example "MPEG-1
        // Layer 3" gives "mp3", and a null header gives "" so only the extension tests apply.
        String enc = header != null && header.getEncodingType() != null
                ? header.getEncodingType().toLowerCase(Locale.US) : "";
        if (enc.contains("layer 3") || enc.contains("mp3")) return "mp3";
        if (enc.contains("flac")) return "flac";
        if (enc.contains("alac") || enc.contains("apple lossless")) return "alac";
        if (enc.contains("aac")) return "aac";
        if (enc.contains("opus")) return "opus";
        if (enc.contains("vorbis")) return "vorbis";
        if (enc.contains("dsd")) return "dsd_lsbf";
        if (enc.contains("wma") || enc.contains("asf")) return "wmav2";
        // PCM names carry bit depth and byte order: the header's depth, or 16 when unknown or
        // non-positive, little-endian only for the .wav extension; a 24-bit AIFF gives
        // "pcm_s24be", a 16-bit WAV "pcm_s16le".
        if (enc.contains("wav") || enc.contains("pcm") || enc.contains("aiff") || "wav".equals(ext)) {
            int bits = header != null ? header.getBitsPerSample() : 16;
            return "pcm_s" + (bits > 0 ? bits : 16) + ("wav".equals(ext) ? "le" : "be");
        }
        // No description matched, so the codec is inferred from the extension's MIME type, which
        // can still be null.
        return codecForMime(mimeForExtension(ext));
    }

    /** The codec name for a container or audio MIME type, where it tells the codec. */
    private static String codecForMime(String mime) {
        if (mime == null) return null;
        switch (mime) {
            case "audio/mpeg":
                return "mp3";
            case "audio/flac":
            case "audio/x-flac":
                return "flac";
            case "audio/mp4":
            case "audio/aac":
            case "audio/mp4a-latm":
                return "aac";
            case "audio/ogg":
            case "audio/vorbis":
                return "vorbis";
            case "audio/opus":
                return "opus";
            case "audio/wav":
            case "audio/x-wav":
                // The MIME type alone gives no bit depth, so WAV is reported as 16-bit
                // little-endian.
                return "pcm_s16le";
            case "audio/ac3":
                return "ac3";
        }
        return null;
    }

    /** The first picture stored in the item's tags, or null. */
    public byte[] getEmbeddedPicture() {
        // With tags read, only the tags' first artwork is used; the platform retriever is not
        // consulted.
        if (audioFile != null) {
            Tag tag = audioFile.getTag();
            Artwork artwork = tag != null ? tag.getFirstArtwork() : null;
            return artwork != null ? artwork.getBinaryData() : null;
        }
        return retriever != null ? retriever.getEmbeddedPicture() : null;
    }

    /**
     * A video frame near the time (in microseconds) as JPEG bytes, or null when there is none
     * (audio items, unreadable frames).
     */
    public byte[] getFrameAtTime(long timeUs) {
        // Only the platform side decodes video, so items read through jaudiotagger and closed
        // readers give null.
        if (retriever == null) {
            return null;
        }
        // OPTION_CLOSEST_SYNC takes the sync frame nearest the time, which may differ from the
        // exact time asked for.
        Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (frame == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The frame is stored as JPEG at quality 90, then recycled at once to free its pixels,
        // since only the bytes leave this method.
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        frame.recycle();
        return out.toByteArray();
    }

    /** Same as {@link #release()}. */
    public void recycle() {
        release();
    }

    /** Frees what the item holds; the retriever can be opened again afterwards. */
    public void release() {
        // Errors from the platform release are ignored so the fields below are always reset.
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            retriever = null;
        }
        // Clearing every field lets setDataSource start from an empty state for the next item.
        audioFile = null;
        file = null;
        contentSize = null;
    }
}
