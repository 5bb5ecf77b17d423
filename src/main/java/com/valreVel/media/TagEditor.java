package com.valreVel.media;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;

/**
 * Reads and writes the tags of one audio file (MP3, FLAC, MP4/M4A, OGG, WAV, AIFF...) through
 * jaudiotagger: open the file, set the fields that change, then save. Empty values and zero
 * numbers remove the field.
 */
public class TagEditor {

    /** jaudiotagger logs every frame it reads; held here so the level set below stays. */
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    static {
        // jaudiotagger logs every frame it reads through java.util.logging
        TAGGER_LOG.setLevel(Level.WARNING);
        TagOptionSingleton.getInstance().setAndroid(true);
    }

    private AudioFile audioFile;
    private Tag tag;
    private boolean changed;

    /** Opens the file at the path and reads its tags; a file without tags gets an empty one. */
    public void open(String path) throws Exception {
        close();
        File file = new File(path);
        if (!file.isFile()) {
            throw new IOException("no such file: " + path);
        }
        audioFile = AudioFileIO.read(file);
        tag = audioFile.getTagOrCreateAndSetDefault();
        changed = false;
    }

    private Tag requireTag() {
        if (tag == null) {
            throw new IllegalStateException("TagEditor: no file open");
        }
        return tag;
    }

    private void setText(FieldKey key, String value) throws Exception {
        Tag t = requireTag();
        if (value == null || value.trim().isEmpty()) {
            if (t.hasField(key)) {
                t.deleteField(key);
                changed = true;
            }
        } else {
            t.setField(key, value);
            changed = true;
        }
    }

    private void setNumber(FieldKey key, int value) throws Exception {
        setText(key, value > 0 ? String.valueOf(value) : null);
    }

    public void setTitle(String title) throws Exception {
        setText(FieldKey.TITLE, title);
    }

    public void setArtist(String artist) throws Exception {
        setText(FieldKey.ARTIST, artist);
    }

    public void setAlbum(String album) throws Exception {
        setText(FieldKey.ALBUM, album);
    }

    public void setAlbumArtist(String albumArtist) throws Exception {
        setText(FieldKey.ALBUM_ARTIST, albumArtist);
    }

    public void setComposer(String composer) throws Exception {
        setText(FieldKey.COMPOSER, composer);
    }

    public void setGenre(String genre) throws Exception {
        setText(FieldKey.GENRE, genre);
    }

    /** The track number on its disc (1...); 0 removes it. */
    public void setTrackNumber(int trackNumber) throws Exception {
        setNumber(FieldKey.TRACK, trackNumber);
    }

    /** The disc number (1...); 0 removes it. */
    public void setDiscNumber(int discNumber) throws Exception {
        setNumber(FieldKey.DISC_NO, discNumber);
    }

    /** The year; 0 removes it. */
    public void setYear(int year) throws Exception {
        setNumber(FieldKey.YEAR, year);
    }

    /**
     * The user rating in stars (1-5; 0 removes it). ID3v2 keeps it in a POPM frame (0-255, the
     * common 1/64/128/196/255 steps); the other formats take a 0-100 value.
     */
    public void setRating(int stars) throws Exception {
        Tag t = requireTag();
        if (stars <= 0) {
            setText(FieldKey.RATING, null);
            return;
        }
        int s = Math.min(5, stars);
        int value;
        if (t instanceof AbstractID3v2Tag) {
            value = new int[]{1, 64, 128, 196, 255}[s - 1];
        } else {
            value = s * 20;
        }
        setText(FieldKey.RATING, String.valueOf(value));
    }

    /** Writes the changed tags into the file; true when the file holds them afterwards. */
    public boolean save() {
        if (audioFile == null) {
            return false;
        }
        if (!changed) {
            return true;
        }
        try {
            audioFile.commit();
            changed = false;
            return true;
        } catch (Exception e) {
            Logger.getLogger("TagEditor").log(Level.WARNING, "error writing tags to " + audioFile.getFile(), e);
            return false;
        }
    }

    /** Forgets the open file (unsaved changes are dropped). */
    public void close() {
        audioFile = null;
        tag = null;
        changed = false;
    }
}
