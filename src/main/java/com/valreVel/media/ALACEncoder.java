package com.valreVel.media;

/**
 * Apple Lossless encoder for AirPlay: packs frames of 16-bit little-endian PCM into uncompressed
 * (verbatim) ALAC packets, which every ALAC decoder accepts.
 */
public class ALACEncoder {
    private int channels;
    private int bitsPerSample;
    private int framesPerPacket;
    private byte[] out;
    private int bitPos;

    /** Configures the encoder: sample rate, channel count, bits per sample and frames per packet. */
    public void configure(int sampleRate, int channels, int bitsPerSample, int framesPerPacket) {
        if (bitsPerSample != 16) {
            throw new IllegalArgumentException("only 16-bit PCM");
        }
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.framesPerPacket = framesPerPacket;
    }

    /**
     * Encodes one packet of interleaved PCM (framesPerPacket frames, or fewer, which sets the
     * explicit size flag) into output at offset; returns the number of bytes written.
     */
    public int encode(byte[] pcm, byte[] output, int offset) {
        int frameSize = channels * bitsPerSample / 8;
        int frames = Math.min(framesPerPacket, pcm.length / frameSize);
        boolean hasSize = frames != framesPerPacket;
        out = output;
        bitPos = offset * 8;
        write(channels - 1, 3);   // element: channel pair (1) or single channel (0)
        write(0, 4);              // element instance tag
        write(0, 12);             // unused
        write(hasSize ? 1 : 0, 1);
        write(0, 2);              // no extra uncompressed bytes
        write(1, 1);              // verbatim (not compressed)
        if (hasSize) {
            write(frames, 32);
        }
        for (int i = 0; i < frames * channels; i++) {
            int sample = (pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8);
            write(sample & 0xffff, 16);
        }
        write(7, 3);              // end tag
        int end = (bitPos + 7) >> 3;
        out = null;
        return end - offset;
    }

    /** Releases the encoder. */
    public void release() {
        out = null;
    }

    private void write(int value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            int index = bitPos >> 3;
            int shift = 7 - (bitPos & 7);
            if (((value >>> i) & 1) != 0) {
                out[index] |= (byte) (1 << shift);
            } else {
                out[index] &= (byte) ~(1 << shift);
            }
            bitPos++;
        }
    }
}
