package com.valreVel.cloudPlayer;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * Stand-in for the device's audio output (registered in robolectric.properties). Robolectric's own
 * takes every byte at once and reports it played, so a song runs out within moments and the player
 * keeps falling back to buffering. Here written frames play in the clock's time from play() on, the
 * track takes no more than its buffer holds ahead of the playback head, and pause() holds the head.
 */
@Implements(AudioTrack.class)
public class DeviceAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long written;
    private long played;
    private long since;
    private boolean playing;

    /** The playback head: frames played up to now, never past those written. */
    private long head() {
        if (!playing) return played;
        return Math.min(written, played + (SystemClock.uptimeMillis() - since) * track.getSampleRate() / 1000);
    }

    private int frameSize() {
        int encoding = track.getAudioFormat();
        int bytes = encoding == AudioFormat.ENCODING_PCM_8BIT ? 1 : encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED ? 3
                : encoding == AudioFormat.ENCODING_PCM_FLOAT || encoding == AudioFormat.ENCODING_PCM_32BIT ? 4 : 2;
        return bytes * track.getChannelCount();
    }

    /** Takes as many whole frames as the buffer has room for. */
    private int take(int sizeInBytes) {
        long now = head();
        if (playing && now >= written) {
            // the track ran dry: it plays on from the new data, not from where the clock got to
            played = written;
            since = SystemClock.uptimeMillis();
        }
        int frames = (int) Math.max(0, Math.min(sizeInBytes / frameSize(), track.getBufferSizeInFrames() - (written - now)));
        written += frames;
        return frames * frameSize();
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] data, int offset, int sizeInBytes, int format, boolean isBlocking) {
        return take(sizeInBytes);
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int sizeInBytes, int format, boolean blocking) {
        return take(sizeInBytes);
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) head();
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (!playing) {
            since = SystemClock.uptimeMillis();
            playing = true;
        }
    }

    @Implementation
    protected void native_pause() {
        played = head();
        playing = false;
    }

    @Implementation
    @Override
    protected void flush() {
        written = played = head();
    }
}
