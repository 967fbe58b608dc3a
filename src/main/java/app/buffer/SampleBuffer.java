/*
 * A DecoderInputBuffer in normal replacement mode that also carries a timeUs field.
 */
package app.buffer;

import androidx.media3.decoder.DecoderInputBuffer;

public final class SampleBuffer extends DecoderInputBuffer {
    public long timeUs;
    public SampleBuffer() { super(BUFFER_REPLACEMENT_MODE_NORMAL); }
}
