/*
 * Hands the player's decoder query straight to MediaCodecUtil, adding no filtering or reordering
 * of its own.
 */
package unnamed;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.List;

/** The player's MediaCodecSelector: the device's decoders for a type, best first. */
public final class CodecSelector {
    private CodecSelector() {
    }

    public static List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder,
                                                       boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
        // Both flags pass through unchanged. A failed query surfaces to the caller as
        // DecoderQueryException.
        return MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
    }
}
