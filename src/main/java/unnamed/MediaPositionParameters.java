package unnamed;

import androidx.media3.common.PlaybackParameters;

/** Playback parameters that take effect from a media time at an output position. */
public final class MediaPositionParameters {
    public final PlaybackParameters playbackParameters;
    public final long mediaTimeUs;
    public final long audioTrackPositionUs;

    public MediaPositionParameters(PlaybackParameters playbackParameters, long mediaTimeUs, long audioTrackPositionUs) {
        this.playbackParameters = playbackParameters;
        this.mediaTimeUs = mediaTimeUs;
        this.audioTrackPositionUs = audioTrackPositionUs;
    }
}
