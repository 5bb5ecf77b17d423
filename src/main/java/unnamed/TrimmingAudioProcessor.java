package unnamed;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;

/**
 * 16-bit PCM processor that drops the encoder delay (frames at the start of a stream) and the
 * encoder padding (frames at its end), and counts the frames it trimmed. The app's own version,
 * since the library's is not public.
 */
public final class TrimmingAudioProcessor extends BaseAudioProcessor {
    private int trimStartFrames;
    private int trimEndFrames;
    private boolean reconfigurationPending;
    private int pendingTrimStartBytes;
    private byte[] endBuffer = new byte[0];
    private int endBufferSize;
    private long trimmedFrameCount;

    /** Sets the frames to drop at the start and end of the next stream. */
    public void setTrimFrameCount(int trimStartFrames, int trimEndFrames) {
        this.trimStartFrames = trimStartFrames;
        this.trimEndFrames = trimEndFrames;
    }

    public void resetTrimmedFrameCount() {
        trimmedFrameCount = 0;
    }

    public long getTrimmedFrameCount() {
        return trimmedFrameCount;
    }

    @Override
    protected AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat inputAudioFormat)
            throws AudioProcessor.UnhandledAudioFormatException {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw new AudioProcessor.UnhandledAudioFormatException(inputAudioFormat);
        }
        reconfigurationPending = true;
        return trimStartFrames != 0 || trimEndFrames != 0 ? inputAudioFormat : AudioProcessor.AudioFormat.NOT_SET;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int position = inputBuffer.position();
        int limit = inputBuffer.limit();
        int remaining = limit - position;
        if (remaining == 0) {
            return;
        }
        int trimBytes = Math.min(remaining, pendingTrimStartBytes);
        trimmedFrameCount += trimBytes / inputAudioFormat.bytesPerFrame;
        pendingTrimStartBytes -= trimBytes;
        inputBuffer.position(position + trimBytes);
        if (pendingTrimStartBytes > 0) {
            return;
        }
        remaining -= trimBytes;
        // Output is what is held back from before plus the new input, less the new tail kept back.
        int remainingBytesToOutput = endBufferSize + remaining - endBuffer.length;
        ByteBuffer buffer = replaceOutputBuffer(Math.max(0, remainingBytesToOutput));
        int endBufferBytesToOutput = Math.max(0, Math.min(remainingBytesToOutput, endBufferSize));
        buffer.put(endBuffer, 0, endBufferBytesToOutput);
        remainingBytesToOutput -= endBufferBytesToOutput;
        int inputBytesToOutput = Math.max(0, Math.min(remainingBytesToOutput, remaining));
        int savedLimit = inputBuffer.limit();
        inputBuffer.limit(inputBuffer.position() + inputBytesToOutput);
        buffer.put(inputBuffer);
        inputBuffer.limit(savedLimit);
        remaining -= inputBytesToOutput;
        // Keep the last endBuffer.length bytes seen.
        endBufferSize -= endBufferBytesToOutput;
        System.arraycopy(endBuffer, endBufferBytesToOutput, endBuffer, 0, endBufferSize);
        inputBuffer.get(endBuffer, endBufferSize, remaining);
        endBufferSize += remaining;
        buffer.flip();
    }

    @Override
    public ByteBuffer getOutput() {
        if (super.isEnded() && endBufferSize > 0) {
            // End of stream: the held-back tail is the padding and is dropped.
            trimmedFrameCount += endBufferSize / inputAudioFormat.bytesPerFrame;
            endBufferSize = 0;
        }
        return super.getOutput();
    }

    @Override
    public boolean isEnded() {
        return super.isEnded() && endBufferSize == 0;
    }

    @Override
    protected void onQueueEndOfStream() {
        if (reconfigurationPending) {
            onFlush();
        }
    }

    @Override
    protected void onFlush() {
        if (reconfigurationPending) {
            reconfigurationPending = false;
            endBuffer = new byte[trimEndFrames * inputAudioFormat.bytesPerFrame];
            pendingTrimStartBytes = trimStartFrames * inputAudioFormat.bytesPerFrame;
        } else {
            pendingTrimStartBytes = 0;
        }
        endBufferSize = 0;
    }

    @Override
    protected void onReset() {
        endBuffer = new byte[0];
    }
}
