/*
 * Holds decoded-sample buffers first in, first out; readSample copies the oldest one into the
 * caller's buffer and returns it to the recycler.
 */
package media.cache;

import androidx.media3.decoder.DecoderInputBuffer;

import java.nio.Buffer;
import java.util.LinkedList;

public final class SampleBufferQueue {
    public final LinkedList<DecoderInputBuffer> pending = new LinkedList<DecoderInputBuffer>();
    public final BufferRecycler recycler;
    public Long flushTimeUs;

    public SampleBufferQueue(BufferRecycler recycler) {
        this.recycler = recycler;
        this.flushTimeUs = null;
    }

    /**
     * Recycles every pending buffer and clears flushTimeUs.
     */
    public final void flush() {
        while (!this.pending.isEmpty()) {
            DecoderInputBuffer buffer = this.pending.poll();
            this.recycler.recycle(buffer);
        }
        this.flushTimeUs = null;
    }

    /**
     * Returns -3 when empty and -4 after a copy, matching media3's C.RESULT_NOTHING_READ and
     * C.RESULT_BUFFER_READ.
     */
    public final int readSample(DecoderInputBuffer buffer) {
        DecoderInputBuffer pendingBuffer = this.pending.poll();
        if (pendingBuffer == null) {
            return -3;
        } else {
            // The pending buffer's write position equals its byte count, so it sizes the target;
            // flip later turns that count into the limit.
            buffer.ensureSpaceForWrite(pendingBuffer.data.position());
            // media3 buffers have no decode-only flag, so only the key frame and encryption flags
            // carry over.
            buffer.setFlags((pendingBuffer.isKeyFrame() ? 1 : 0) |
                    (pendingBuffer.isEncrypted() ? 1073741824 : 0));

            buffer.timeUs = pendingBuffer.timeUs;
            ((Buffer) buffer.data).clear();

            pendingBuffer.flip();
            // After flip, put copies exactly the written bytes into the cleared target.
            buffer.data.put(pendingBuffer.data);

            this.recycler.recycle(pendingBuffer);
            return -4;
        }
    }
}
