package unnamed;

import android.content.Context;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

import java.io.IOException;

/**
 * The player's renderers factory: media3's default one, except that codec creation first asks
 * the decoder hook (the app's own software decoders) and uses the platform codec when the hook
 * has none for the codec name.
 */
public class PlayerRenderersFactory extends DefaultRenderersFactory {
    /** Creates a decoder for a codec configuration, or returns null when it has none for it. */
    public interface DecoderFactory {
        MediaCodecAdapter createDecoder(MediaCodecAdapter.Configuration configuration) throws IOException;
    }

    private static volatile DecoderFactory decoderFactory = null;

    /** Installs the decoder hook used by every player built afterwards. */
    public static void setDecoderFactory(DecoderFactory factory) {
        decoderFactory = factory;
    }

    public PlayerRenderersFactory(Context context) {
        super(context);
    }

    @Override
    protected MediaCodecAdapter.Factory getCodecAdapterFactory() {
        final MediaCodecAdapter.Factory fallback = super.getCodecAdapterFactory();
        return configuration -> {
            DecoderFactory hook = decoderFactory;
            MediaCodecAdapter adapter = hook != null ? hook.createDecoder(configuration) : null;
            return adapter != null ? adapter : fallback.createAdapter(configuration);
        };
    }
}
