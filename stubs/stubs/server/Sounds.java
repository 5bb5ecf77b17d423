// Test audio for the stand-in servers (podcast episode files, radio streams): a short PCM WAV tone
// built in memory, since no recorded audio can be shipped.
package stubs.server;

import java.io.ByteArrayOutputStream;

public final class Sounds {
    private Sounds() {
    }

    /** A mono 16-bit 8 kHz WAV of a sine tone, the given number of seconds long. */
    public static byte[] wav(int seconds, int frequencyHz) {
        final int rate = 8000;
        final int samples = Math.max(1, seconds) * rate;
        final int dataLength = samples * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataLength);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + dataLength);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        writeInt(out, 16);
        writeShort(out, 1);          // PCM
        writeShort(out, 1);          // mono
        writeInt(out, rate);
        writeInt(out, rate * 2);     // byte rate
        writeShort(out, 2);          // block align
        writeShort(out, 16);         // bits per sample
        writeAscii(out, "data");
        writeInt(out, dataLength);
        for (int i = 0; i < samples; i++) {
            short v = (short) (Math.sin(2 * Math.PI * frequencyHz * i / rate) * 8000);
            writeShort(out, v);
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
        out.write((v >> 16) & 0xff);
        out.write((v >> 24) & 0xff);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }
}
