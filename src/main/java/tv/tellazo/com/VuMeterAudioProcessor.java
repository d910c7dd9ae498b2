/*
 * A pass-through Media3 audio stage that copies every input buffer unchanged to its output and, at
 * most about every 33 ms, measures the peak sample on the left and right sides. It handles 16-bit
 * and float PCM. Float samples are first scaled to the 16-bit range, and each peak is then mapped
 * to 0..255 against peakReference. Analysis works on a duplicate buffer, so the bytes that reach
 * the output are never consumed or altered by metering.
 */
package tv.tellazo.com;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.common.util.UnstableApi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads PCM from the outgoing audio stream and reports its peaks for the VU bar.
 */
@UnstableApi
public class VuMeterAudioProcessor extends BaseAudioProcessor {

    /** Receives left and right levels, 0..255 on the peak reference. */
    public interface PeakListener {
        void onPeaks(int leftLevel, int rightLevel);
    }

    /**
     * About 30 listener calls per second at most.
     */
    private static final long EMIT_INTERVAL_MS = 33;
    private static final int DEFAULT_PEAK_REFERENCE = 15_000;

    private final PeakListener listener;
    private boolean captureEnabled = true;
    private long lastEmitMs = 0;
    private int channelCount = 1;
    private int pcmEncoding = C.ENCODING_INVALID;
    private int peakReference = DEFAULT_PEAK_REFERENCE;

    public VuMeterAudioProcessor(@NonNull PeakListener listener) {
        this.listener = listener;
    }

    public void setCaptureEnabled(boolean enabled) {
        captureEnabled = enabled;
    }

    public void setPeakReference(int reference) {
        // Clamped to 1000..50,000, so 500 becomes 1000 and 60,000 becomes 50,000; this also keeps
        // the divisor in levelFromPcmPeak above zero.
        peakReference = Math.max(1000, Math.min(50_000, reference));
    }

    @NonNull
    @Override
    public AudioProcessor.AudioFormat onConfigure(@NonNull AudioProcessor.AudioFormat inputAudioFormat) {
        pcmEncoding = inputAudioFormat.encoding;
        channelCount = Math.max(1, inputAudioFormat.channelCount);
        // Returning NOT_SET for any other encoding makes BaseAudioProcessor report itself
        // inactive, so queueInput is then not used for this stream.
        if (pcmEncoding == C.ENCODING_PCM_16BIT || pcmEncoding == C.ENCODING_PCM_FLOAT) {
            return inputAudioFormat;
        }
        return AudioProcessor.AudioFormat.NOT_SET;
    }

    @Override
    public void queueInput(@NonNull ByteBuffer inputBuffer) {
        int remaining = inputBuffer.remaining();
        if (remaining <= 0) {
            return;
        }

        if (captureEnabled && listener != null && isActive()) {
            analyzeBuffer(inputBuffer);
        }

        // The copy always happens, even when analysis is skipped, because this stage must not drop
        // or change audio.
        ByteBuffer outputBuffer = replaceOutputBuffer(remaining);
        outputBuffer.put(inputBuffer);
        outputBuffer.flip();
    }

    private void analyzeBuffer(@NonNull ByteBuffer inputBuffer) {
        long now = System.currentTimeMillis();
        // Skipped buffers are not scanned at all, so a short peak that falls inside one never
        // reaches the meter. Since lastEmitMs starts at 0, the first buffer is always measured.
        if (now - lastEmitMs < EMIT_INTERVAL_MS) {
            return;
        }

        // The duplicate has its own position and byte order, so reading samples here leaves
        // inputBuffer untouched for the copy below.
        ByteBuffer samples = inputBuffer.duplicate();
        samples.order(ByteOrder.LITTLE_ENDIAN);

        int left = 0;
        int right = 0;

        if (pcmEncoding == C.ENCODING_PCM_FLOAT) {
            // Samples are read as interleaved left/right pairs; mono input feeds the same peak to
            // both levels.
            if (channelCount >= 2) {
                while (samples.remaining() >= 8) {
                    float leftSample = samples.getFloat();
                    float rightSample = samples.getFloat();
                    left = Math.max(left, floatSampleToPcmPeak(leftSample));
                    right = Math.max(right, floatSampleToPcmPeak(rightSample));
                }
            } else {
                while (samples.remaining() >= 4) {
                    float sample = samples.getFloat();
                    int peak = floatSampleToPcmPeak(sample);
                    left = Math.max(left, peak);
                    right = Math.max(right, peak);
                }
            }
        } else {
            if (channelCount >= 2) {
                while (samples.remaining() >= 4) {
                    // Taking the absolute value as an int means that −32768 gives 32768 without
                    // wrapping back to a negative number.
                    int leftSample = Math.abs(samples.getShort());
                    int rightSample = Math.abs(samples.getShort());
                    left = Math.max(left, leftSample);
                    right = Math.max(right, rightSample);
                }
            } else {
                while (samples.remaining() >= 2) {
                    int sample = Math.abs(samples.getShort());
                    left = Math.max(left, sample);
                    right = Math.max(right, sample);
                }
            }
        }

        lastEmitMs = now;
        listener.onPeaks(levelFromPcmPeak(left), levelFromPcmPeak(right));
    }

    private int floatSampleToPcmPeak(float floatSample) {
        // Values beyond ±1 are clipped first, so −1.5 becomes 32767 and 0.5 becomes 16383.
        return (int) (Math.min(1f, Math.abs(floatSample)) * Short.MAX_VALUE);
    }

    private int levelFromPcmPeak(int pcmPeak) {
        // With the default reference of 15,000, a peak of 7500 gives 7500 × 255 / 15,000 = 127,
        // and a peak of 30,000 would give 510, which is capped to 255.
        return (int) Math.min(255L, pcmPeak * 255L / peakReference);
    }
}
