/*
 * Holds what an audio sink was set up with: the input format and frame size, the output mode and
 * PCM layout, the buffer size, the processing chain and the playback flags. None of these can
 * change after construction. Its two methods turn frame counts into microseconds at the input or
 * the output rate.
 */
package unnamed;

import androidx.media3.common.Format;
import androidx.media3.common.audio.AudioProcessingPipeline;
import androidx.media3.common.util.Util;

/** The PCM formats and processing chain an audio sink was configured with. */
public final class SinkConfiguration {
    /**
     * inputFormat supplies the input sample rate for inputFramesToDurationUs.
     */
    public final Format inputFormat;
    public final int inputPcmFrameSize;
    public final int outputMode;
    public final int outputPcmFrameSize;
    public final int outputSampleRate;
    public final int outputChannelConfig;
    public final int outputEncoding;
    public final int bufferSize;
    public final AudioProcessingPipeline audioProcessingPipeline;
    public final boolean enableAudioTrackPlaybackParams;
    public final boolean enableOffloadGapless;
    public final boolean tunneling;

    public SinkConfiguration(Format inputFormat, int inputPcmFrameSize, int outputMode, int outputPcmFrameSize,
                             int outputSampleRate, int outputChannelConfig, int outputEncoding, int bufferSize,
                             AudioProcessingPipeline audioProcessingPipeline, boolean enableAudioTrackPlaybackParams,
                             boolean enableOffloadGapless, boolean tunneling) {
        this.inputFormat = inputFormat;
        this.inputPcmFrameSize = inputPcmFrameSize;
        this.outputMode = outputMode;
        this.outputPcmFrameSize = outputPcmFrameSize;
        this.outputSampleRate = outputSampleRate;
        this.outputChannelConfig = outputChannelConfig;
        this.outputEncoding = outputEncoding;
        this.bufferSize = bufferSize;
        this.audioProcessingPipeline = audioProcessingPipeline;
        this.enableAudioTrackPlaybackParams = enableAudioTrackPlaybackParams;
        this.enableOffloadGapless = enableOffloadGapless;
        this.tunneling = tunneling;
    }

    /** Duration of a number of input frames, at the input sample rate. */
    public long inputFramesToDurationUs(long frameCount) {
        // Frames times one million, divided by the sample rate: 48,000 frames at 48,000 Hz give
        // 1,000,000 us.
        return Util.sampleCountToDurationUs(frameCount, inputFormat.sampleRate);
    }

    /** Duration of a number of output frames, at the output sample rate. */
    public long framesToDurationUs(long frameCount) {
        // Uses outputSampleRate rather than the input format's rate: 441 frames at 44,100 Hz give
        // 10,000 us.
        return Util.sampleCountToDurationUs(frameCount, outputSampleRate);
    }
}
