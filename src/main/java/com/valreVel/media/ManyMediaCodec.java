/*
 * Makes MediaCodec adapters for audio, optionally turning decoded 16-bit PCM into 16-bit stereo at
 * one fixed rate. Factory hands out media3's default adapter unchanged, or wrapped in
 * StereoResampler when given a positive rate. The wrapper learns the input rate and channel count
 * from the codec's output format, then, on each dequeued output buffer, writes a converted copy,
 * keeps it under the buffer's index and reports its size in the BufferInfo. getOutputBuffer serves
 * that copy until the index is released or the codec is flushed. The fractional position and the
 * last input frame carry the interpolation across buffer boundaries, so buffers must be dequeued
 * in playback order.
 */
package com.valreVel.media;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.view.Surface;

import androidx.media3.decoder.CryptoInfo;
import androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's general audio decoder ("OMX.valrevel.many.decoder"): decodes through the device's
 * codec for the type. A factory made with an output rate is meant for a sink that takes only that
 * rate in 16-bit stereo (the AirPlay sink): the codec's 16-bit PCM is then converted to stereo at
 * that rate (linear interpolation) before the renderer sees it.
 */
public final class ManyMediaCodec {
    /**
     * Only a holder for the nested classes; it is never instantiated.
     */
    private ManyMediaCodec() {
    }

    public static final class Factory implements MediaCodecAdapter.Factory {
        private final int outputSampleRate;
        private final DefaultMediaCodecAdapterFactory delegate = new DefaultMediaCodecAdapterFactory();

        public Factory() {
            // A rate of 0 means no conversion: createAdapter returns the default adapter itself.
            this(0);
        }

        public Factory(int outputSampleRate) {
            this.outputSampleRate = outputSampleRate;
        }

        @Override
        public MediaCodecAdapter createAdapter(MediaCodecAdapter.Configuration configuration) throws IOException {
            MediaCodecAdapter codec = delegate.createAdapter(configuration);
            return outputSampleRate > 0 ? new StereoResampler(codec, outputSampleRate) : codec;
        }
    }

    /** A codec whose 16-bit PCM output is converted to 16-bit stereo at a fixed rate. */
    static final class StereoResampler implements MediaCodecAdapter {
        private final MediaCodecAdapter codec;
        private final int rate;
        /**
         * Converted copies keyed by the codec's output buffer index, kept from dequeue until that
         * index is released or flushed.
         */
        private final Map<Integer, ByteBuffer> converted = new HashMap<Integer, ByteBuffer>();
        /**
         * Stays 0 until a format has been read, which is how dequeueOutputBufferIndex tells it
         * must read one itself.
         */
        private int inRate;
        private int inChannels;
        private boolean convert;
        /** Where the next output frame falls, in input frames from the start of the next buffer (-1 = the held frame). */
        private double pos;
        /**
         * The last input frame of the previous buffer, interpolated against when pos is negative.
         */
        private short lastLeft, lastRight;

        StereoResampler(MediaCodecAdapter codec, int rate) {
            this.codec = codec;
            this.rate = rate;
        }

        private void readFormat(MediaFormat format) {
            inRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            inChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // A format without a PCM encoding key is taken as 16-bit; any other encoding passes
            // through untouched.
            boolean pcm16 = !format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                    || format.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_16BIT;
            // Conversion is needed only when rate or channels differ; with rate 48000, 48 kHz
            // stereo passes through while 44.1 kHz mono is converted.
            convert = pcm16 && (inRate != rate || inChannels != 2);
        }

        @Override
        public MediaFormat getOutputFormat() {
            MediaFormat format = codec.getOutputFormat();
            readFormat(format);
            if (!convert) {
                return format;
            }
            // Advertises what the converted buffers hold: the same MIME type, the fixed rate, two
            // channels, 16-bit.
            MediaFormat out = MediaFormat.createAudioFormat(format.getString(MediaFormat.KEY_MIME), rate, 2);
            out.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            return out;
        }

        @Override
        public int dequeueOutputBufferIndex(MediaCodec.BufferInfo info) {
            int index = codec.dequeueOutputBufferIndex(info);
            if (index >= 0) {
                // An output buffer can arrive before getOutputFormat was ever called, so the
                // format is read here once.
                if (inRate == 0) {
                    readFormat(codec.getOutputFormat());
                }
                if (convert) {
                    ByteBuffer in = codec.getOutputBuffer(index);
                    ByteBuffer out = resample(in, info.offset, info.size);
                    converted.put(index, out);
                    // The copy starts at 0 and holds exactly the converted frames, so offset and
                    // size are rewritten to match it.
                    info.offset = 0;
                    info.size = out.limit();
                }
            }
            return index;
        }

        private ByteBuffer resample(ByteBuffer in, int offset, int size) {
            // A duplicate reads with absolute positions in native order, leaving the codec
            // buffer's own position and order unchanged.
            ByteBuffer src = in.duplicate().order(ByteOrder.nativeOrder());
            // Frames are 2 bytes per channel; only the first two channels are read, mono is copied
            // to both sides, and a trailing partial frame is ignored.
            int frames = size / (2 * inChannels);
            short[] left = new short[frames];
            short[] right = new short[frames];
            for (int i = 0; i < frames; i++) {
                int p = offset + i * 2 * inChannels;
                left[i] = src.getShort(p);
                right[i] = inChannels > 1 ? src.getShort(p + 2) : left[i];
            }
            double step = (double) inRate / rate;
            // Counts output frames whose time t = pos + k·step stays at or before the last input
            // frame; for 44100 to 48000 (step 0.91875), 100 frames at pos 0 give floor(99 /
            // 0.91875) + 1 = 108 frames.
            int outFrames = frames == 0 ? 0 : Math.max(0, (int) Math.floor((frames - 1 - pos) / step) + 1);
            ByteBuffer out = ByteBuffer.allocateDirect(outFrames * 4).order(ByteOrder.nativeOrder());
            double t = pos;
            for (int k = 0; k < outFrames; k++, t += step) {
                int i = (int) Math.floor(t);
                double f = t - i;
                // A negative index means t lies between the held frame and this buffer's first
                // frame; at the last frame f is 0, so the frame itself is repeated.
                out.putShort(mix(i < 0 ? lastLeft : left[i], i + 1 < frames ? left[i + 1] : left[i], f));
                out.putShort(mix(i < 0 ? lastRight : right[i], i + 1 < frames ? right[i + 1] : right[i], f));
            }
            if (frames > 0) {
                // Keeps the offset into the next buffer; in the example t ends at 99.225, so pos
                // becomes -0.775 and the next buffer opens between the held frame and its frame 0.
                pos = t - frames;
                lastLeft = left[frames - 1];
                lastRight = right[frames - 1];
            }
            out.flip();
            return out;
        }

        private static short mix(short a, short b, double f) {
            // Linear interpolation rounded to the nearest integer; the result always lies between
            // a and b, so it fits in a short.
            return (short) Math.round(a + (b - a) * f);
        }

        @Override
        public ByteBuffer getOutputBuffer(int index) {
            ByteBuffer out = converted.get(index);
            // Buffers that were not converted come straight from the codec.
            return out != null ? out : codec.getOutputBuffer(index);
        }

        @Override
        public void releaseOutputBuffer(int index, boolean render) {
            // The copy is dropped before the codec gets its buffer back, so a reused index never
            // serves stale data.
            converted.remove(index);
            codec.releaseOutputBuffer(index, render);
        }

        @Override
        public void releaseOutputBuffer(int index, long renderTimeStampNs) {
            converted.remove(index);
            codec.releaseOutputBuffer(index, renderTimeStampNs);
        }

        @Override
        public void flush() {
            converted.clear();
            // After a seek the next buffer starts at its first frame; copies of buffers flushed
            // away are discarded.
            pos = 0;
            codec.flush();
        }

        @Override
        public int dequeueInputBufferIndex() {
            return codec.dequeueInputBufferIndex();
        }

        @Override
        public ByteBuffer getInputBuffer(int index) {
            return codec.getInputBuffer(index);
        }

        @Override
        public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
            codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        }

        @Override
        public void queueSecureInputBuffer(int index, int offset, CryptoInfo info, long presentationTimeUs, int flags) {
            codec.queueSecureInputBuffer(index, offset, info, presentationTimeUs, flags);
        }

        @Override
        public void release() {
            // Drops any copies still held before releasing the codec itself.
            converted.clear();
            codec.release();
        }

        @Override
        public void setOnFrameRenderedListener(OnFrameRenderedListener listener, Handler handler) {
            codec.setOnFrameRenderedListener(listener, handler);
        }

        @Override
        public boolean registerOnBufferAvailableListener(OnBufferAvailableListener listener) {
            return codec.registerOnBufferAvailableListener(listener);
        }

        @Override
        public void setOutputSurface(Surface surface) {
            codec.setOutputSurface(surface);
        }

        @Override
        public void setParameters(Bundle params) {
            codec.setParameters(params);
        }

        @Override
        public void setVideoScalingMode(int scalingMode) {
            codec.setVideoScalingMode(scalingMode);
        }

        @Override
        public boolean needsReconfiguration() {
            return codec.needsReconfiguration();
        }

        @Override
        public PersistableBundle getMetrics() {
            return codec.getMetrics();
        }
    }
}
