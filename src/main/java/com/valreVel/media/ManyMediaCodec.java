package com.valreVel.media;

import androidx.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

import java.io.IOException;

/**
 * The app's general audio decoder ("OMX.valrevel.many.decoder"): decodes through the device's
 * codec for the type. A factory made with an output rate is meant for a sink that takes only that
 * rate; the device codecs give the stream's own rate (no resampling here), so such a sink refuses
 * streams at other rates.
 */
public final class ManyMediaCodec {
    private ManyMediaCodec() {
    }

    public static final class Factory implements MediaCodecAdapter.Factory {
        private final int outputSampleRate;
        private final DefaultMediaCodecAdapterFactory delegate = new DefaultMediaCodecAdapterFactory();

        public Factory() {
            this(0);
        }

        public Factory(int outputSampleRate) {
            this.outputSampleRate = outputSampleRate;
        }

        @Override
        public MediaCodecAdapter createAdapter(MediaCodecAdapter.Configuration configuration) throws IOException {
            return delegate.createAdapter(configuration);
        }
    }
}
