package com.valreVel.cloudPlayer;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/** Media files for the artwork, tag editor and video tests (through the data area's TestMedia). */
final class ArtworkFiles {
    private ArtworkFiles() {
    }

    /** The Music folder of a fresh device storage (an earlier test's files and database are dropped). */
    static File musicDir(Context context) {
        TestMedia.forgetDatabase();
        File dir = new File(TestMedia.storage(), "Music");
        dir.mkdirs();
        return dir;
    }

    /** A one-colour PNG. */
    static byte[] png(int rgb) throws IOException {
        return TestMedia.png(64, rgb);
    }

    /** A tagged MP3 with an embedded front cover of colour cover (null: none). */
    static File mp3(File dir, String name, String title, String artist, String album, int track, Integer cover) throws IOException {
        TestMedia.Tags tags = new TestMedia.Tags(title, artist, album, "Rock", "Bach", track, 2001);
        if (cover != null) tags.art(cover);
        return TestMedia.mp3(new File(dir, name), 1000, tags);
    }

    /** A 16-bit mono PCM WAV of a 440 Hz tone, untagged (any name). */
    static File wav(File dir, String name, int seconds) throws IOException {
        int rate = 8000;
        int samples = rate * seconds;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000));
        }
        File file = new File(dir, name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /** Runs the library scan (the import's own request) off the main thread and waits for it. */
    static void importAll(Context context) throws Exception {
        // the provider is created on the main thread (as Android does): its handlers need a looper
        android.database.Cursor c = context.getContentResolver().query(com.valreVel.providers.NGMediaStore.Media.contentUri, new String[]{"_id"}, "0", null, null);
        if (c != null) c.close();
        java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> {
            MediaLibraryService.handleIntent(context, new android.content.Intent(MediaLibraryService.ACTION_SCAN));
            return null;
        }).get();
    }
}
