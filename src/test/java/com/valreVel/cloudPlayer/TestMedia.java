package com.valreVel.cloudPlayer;

import android.Manifest;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.NGMediaProvider;
import com.valreVel.providers.NGMediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.wav.WavOptions;
import org.jaudiotagger.audio.wav.WavSaveOptions;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test media on the Robolectric device's storage, imported the way the app imports it.
 *
 * Files: {@link #wav} and {@link #mp3} write small real audio files (PCM tone / silent MPEG-1
 * Layer III frames) and tag them with jaudiotagger (title, artist, album, genre, composer, track,
 * year, embedded PNG art); {@link #video} writes a small MP4 shell and describes it to Robolectric's
 * MediaMetadataRetriever (the sandbox has no decoder). {@link #writeSamples} writes the standard set
 * (see the SAMPLE_* constants).
 *
 * Import: {@link #importLibrary} grants the storage permission, opens the library through the media
 * provider (the database callback then asks MediaLibraryService to scan, as on a real start) and
 * runs every MediaLibraryService request the app started, through the service itself;
 * {@link #runLibraryService} does the latter alone (after a rescan, folder scan or reset request);
 * {@link #idleProvider} lets the provider's worker finish (orphan cleanup, reset).
 * {@link #forgetDatabase} drops the process-wide database left by an earlier test in this JVM.
 */
public final class TestMedia {
    private TestMedia() {
    }

    // The standard samples (writeSamples): 3 songs in 2 albums by 2 artists, 2 genres, 2 composers,
    // 2 folders, plus one video.
    public static final String ALBUM_1 = "First Album", ARTIST_1 = "The Band", GENRE_1 = "Rock", COMPOSER_1 = "Bach";
    public static final String ALBUM_2 = "Second", ARTIST_2 = "Other", GENRE_2 = "Jazz", COMPOSER_2 = "Mozart";
    public static final String[] SAMPLE_TITLES = {"Alpha", "Beta", "Gamma"};
    public static final String VIDEO_TITLE = "Clip";
    public static final int SAMPLE_SONGS = 3;

    /** The tags of one audio file; art is the colour of a solid embedded picture (null: none). */
    public static final class Tags {
        public String title, artist, album, albumArtist, genre, composer;
        public int track, year;
        public Integer art;

        public Tags(String title, String artist, String album, String genre, String composer, int track, int year) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.genre = genre;
            this.composer = composer;
            this.track = track;
            this.year = year;
        }

        public Tags art(int rgb) {
            art = rgb;
            return this;
        }
    }

    /** jaudiotagger logs every chunk it reads and writes; held so that the level stays. */
    private static final java.util.logging.Logger TAGGER_LOG = java.util.logging.Logger.getLogger("org.jaudiotagger");

    static {
        TAGGER_LOG.setLevel(java.util.logging.Level.OFF);
    }

    /**
     * The device's shared storage: the first folder the app's scanner walks
     * (FileUtils.getLibraryFolders; under Robolectric the external files folder stands for it).
     */
    public static File storage() {
        return unnamed.FileUtils.getLibraryFolders(RuntimeEnvironment.getApplication())[0];
    }

    /** Writes the standard samples under storage(); returns {alpha, beta, gamma, video}. */
    public static List<File> writeSamples() throws IOException {
        File music = new File(storage(), "Music");
        List<File> files = new ArrayList<>();
        files.add(wav(new File(music, "The Band/First Album/01 Alpha.wav"), 1500,
                new Tags("Alpha", ARTIST_1, ALBUM_1, GENRE_1, COMPOSER_1, 1, 2001).art(0xCC3333)));
        files.add(wav(new File(music, "The Band/First Album/02 Beta.wav"), 2000,
                new Tags("Beta", ARTIST_1, ALBUM_1, GENRE_1, COMPOSER_1, 2, 2001).art(0xCC3333)));
        files.add(mp3(new File(music, "Other/Second/01 Gamma.mp3"), 2500,
                new Tags("Gamma", ARTIST_2, ALBUM_2, GENRE_2, COMPOSER_2, 1, 1999).art(0x3333CC)));
        files.add(video(new File(storage(), "Movies/Clip.mp4"), VIDEO_TITLE, 3000));
        return files;
    }

    /** A mono 16-bit PCM WAV of a 440 Hz tone, tagged (ID3 and INFO chunks). */
    public static File wav(File file, int millis, Tags tags) throws IOException {
        file.getParentFile().mkdirs();
        int rate = 8000;
        int samples = (int) ((long) rate * millis / 1000);
        int dataLength = samples * 2;
        try (DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataLength));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1)); // PCM
            out.writeShort(Short.reverseBytes((short) 1)); // mono
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataLength));
            for (int i = 0; i < samples; i++) {
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate))));
            }
        }
        return tag(file, tags);
    }

    /** An MPEG-1 Layer III file (128 kbps, 44.1 kHz) of silent frames, tagged (ID3v2). */
    public static File mp3(File file, int millis, Tags tags) throws IOException {
        file.getParentFile().mkdirs();
        int frames = Math.max(1, (int) ((long) millis * 44100 / 1152 / 1000));
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x04;
        try (OutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < frames; i++) {
                out.write(frame);
            }
        }
        return tag(file, tags);
    }

    /**
     * A small MP4 shell (ftyp + empty mdat); its title and duration are handed to Robolectric's
     * MediaMetadataRetriever, which stands in for the platform decoder.
     */
    public static File video(File file, String title, long durationMs) throws IOException {
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(24);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            out.writeBytes("isommp41");
            out.writeInt(8);
            out.writeBytes("mdat");
        }
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        return file;
    }

    private static File tag(File file, Tags tags) throws IOException {
        TagOptionSingleton options = TagOptionSingleton.getInstance();
        try {
            options.setWavOptions(WavOptions.READ_ID3_UNLESS_ONLY_INFO);
            options.setWavSaveOptions(WavSaveOptions.SAVE_BOTH);
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTagOrCreateAndSetDefault();
            set(tag, FieldKey.TITLE, tags.title);
            set(tag, FieldKey.ARTIST, tags.artist);
            set(tag, FieldKey.ALBUM, tags.album);
            set(tag, FieldKey.ALBUM_ARTIST, tags.albumArtist);
            set(tag, FieldKey.GENRE, tags.genre);
            set(tag, FieldKey.COMPOSER, tags.composer);
            set(tag, FieldKey.TRACK, tags.track > 0 ? String.valueOf(tags.track) : null);
            set(tag, FieldKey.YEAR, tags.year > 0 ? String.valueOf(tags.year) : null);
            if (tags.art != null) {
                Artwork art = ArtworkFactory.getNew();
                art.setBinaryData(png(16, tags.art));
                art.setMimeType("image/png");
                art.setPictureType(3); // front cover
                tag.setField(art);
            }
            audio.commit();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot tag " + file, e);
        } finally {
            options.setToDefault();
        }
        return file;
    }

    private static void set(Tag tag, FieldKey key, String value) throws Exception {
        if (value != null) tag.setField(key, value);
    }

    /** A solid size x size RGB PNG. */
    public static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            pixels.write(0);
            for (int x = 0; x < size; x++) {
                pixels.write((rgb >> 16) & 255);
                pixels.write((rgb >> 8) & 255);
                pixels.write(rgb & 255);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            z.write(pixels.toByteArray());
        }
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(OutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(name);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /**
     * Imports what is on storage() as on the app's start: storage permission granted, the library
     * opened through the media provider (its database callback starts MediaLibraryService), then
     * the started service requests run. Returns the number of songs in the library.
     */
    public static int importLibrary(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO);
        // an import ends by asking ArtworkService (bound) for the new songs' art
        AppHost.bindArtworkService(app);
        // a screen's first query opens the database
        Cursor c = app.getContentResolver().query(NGMediaStore.Media.contentUri, new String[]{"_id"}, null, null, null);
        if (c != null) c.close();
        if (runLibraryService(app) == 0) {
            // the database was opened before (by the app or a thread left from an earlier test):
            // ask for the scan as the player screen's rescan does
            MediaLibraryService.scanner.requestScan(app, true);
            runLibraryService(app);
        }
        return count(app, "Type=" + NGMediaStore.MediaType.Audio.getValue());
    }

    /** Rows of the Media table matching the selection. */
    public static int count(Context context, String selection) {
        Cursor c = context.getContentResolver().query(NGMediaStore.Media.contentUri, new String[]{"_id"}, selection, null, null);
        try {
            return c == null ? -1 : c.getCount();
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Runs, through MediaLibraryService itself, every request that was sent to it with
     * startService (others' started services are put back in order), waiting for each to end.
     * Returns the number of requests run.
     */
    public static int runLibraryService(Application app) {
        int ran = 0;
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> requests = new ArrayList<>();
            List<Intent> others = new ArrayList<>();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                boolean ours = intent.getComponent() != null
                        && MediaLibraryService.class.getName().equals(intent.getComponent().getClassName());
                (ours ? requests : others).add(intent);
            }
            for (Intent other : others) {
                app.startService(other);
            }
            if (requests.isEmpty()) break;
            for (Intent request : requests) {
                run(request);
                ran++;
            }
            idleProvider(app);
        }
        return ran;
    }

    private static void run(Intent request) {
        ServiceController<MediaLibraryService> controller = Robolectric.buildService(MediaLibraryService.class, request).create();
        int startId = 1;
        controller.startCommand(0, startId);
        long end = System.currentTimeMillis() + 30000;
        while (!(shadowOf(controller.get()).isStoppedBySelf() && shadowOf(controller.get()).getStopSelfId() == startId)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("MediaLibraryService did not finish " + request);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        controller.destroy();
    }

    /** The app's media provider (ngpmedia). */
    public static NGMediaProvider provider(Context context) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(NGMediaStore.authority);
        try {
            return (NGMediaProvider) client.getLocalContentProvider();
        } finally {
            client.close();
        }
    }

    /**
     * Lets the media provider's worker thread run what is due within the next two seconds
     * (orphan cleanup, reset, cloud jobs) and the main looper what they post.
     */
    public static void idleProvider(Context context) {
        NGMediaProvider provider = provider(context);
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (provider.mWorkerHandler != null) {
                shadowOf(provider.mWorkerHandler.getLooper()).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A fresh device for each test (call in @Before): closes and forgets the process-wide database
     * an earlier test in this JVM opened (its callback belongs to that test's application), deletes
     * its file and empties storage(), both of which Robolectric keeps from test to test.
     */
    public static void forgetDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        // earlier tests' media providers would go on answering EventBus events (scan done)
        // with cleanups on this test's database from its worker thread
        NGMediaProvider current = provider(app);
        org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();
        try {
            java.lang.reflect.Field field = org.greenrobot.eventbus.EventBus.class.getDeclaredField("typesBySubscriber");
            field.setAccessible(true);
            for (Object subscriber : new ArrayList<>(((java.util.Map<?, ?>) field.get(bus)).keySet())) {
                if (subscriber instanceof NGMediaProvider && subscriber != current) {
                    bus.unregister(subscriber);
                    NGMediaProvider old = (NGMediaProvider) subscriber;
                    if (old.mWorkerHandler != null) old.mWorkerHandler.getLooper().quit();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // atomic with getDatabase (synchronized on the companion): a thread left from an earlier
        // test must not build it again with that test's context in between
        synchronized (MediaDatabase.Companion) {
            MediaDatabase db = MediaDatabase.instance;
            if (db != null) db.close();
            MediaDatabase.setInstance(null);
            app.deleteDatabase("MediaDatabase.sqlite");
            MediaDatabase.getDatabase(app); // built now, opened by the first query as before
        }
        // this test's provider may have opened the old database at start: drop its lookup caches
        // as its own resetDatabase does
        synchronized (current.mDbLock) {
            current.mAlbumIdsByKey = null;
            current.mFolderIdCache.clear();
        }
        delete(storage());
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
                child.delete();
            }
        }
    }
}
