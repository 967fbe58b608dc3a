/*
 * Lends DecoderInputBuffers to chunk readers and takes them back after readData copies them, so
 * samples reuse byte storage. Both methods lock the pool, so one pool can be shared across
 * threads.
 */
package media.cache;

import androidx.media3.decoder.DecoderInputBuffer;

import java.util.ArrayList;

/**
 * Pool of sample buffers, so the cache does not allocate one per sample. obtain hands out a
 * cleared buffer with room for at least the given size; recycle returns it for reuse.
 */
public final class BufferRecycler {
    public final ArrayList<DecoderInputBuffer> freeBuffers = new ArrayList<>();

    /**
     * @param initialCount buffers created up front; the pool grows on demand after that.
     */
    public BufferRecycler(int initialCount) {
        for (int i = 0; i < initialCount; i++) {
            freeBuffers.add(new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL));
        }
    }

    public final synchronized DecoderInputBuffer obtain(int size) {
        DecoderInputBuffer buffer = null;
        // The first free buffer that is large enough is taken; otherwise a new one is made.
        for (int i = 0; i < freeBuffers.size(); i++) {
            DecoderInputBuffer candidate = freeBuffers.get(i);
            // A buffer whose data is still null counts as fitting, since ensureSpaceForWrite
            // allocates it. The first fit is taken, not the best: with free capacities 100 and 500
            // and size 300, the 500 buffer is used, and with size 50 the 100 one.
            if (candidate.data == null || candidate.data.capacity() >= size) {
                buffer = freeBuffers.remove(i);
                break;
            }
        }
        if (buffer == null) {
            buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
        }
        // Gives a new buffer, or one whose data is null, an array of at least size bytes.
        buffer.ensureSpaceForWrite(size);
        return buffer;
    }

    public final synchronized void recycle(DecoderInputBuffer buffer) {
        // Clearing resets the buffer's position and flags, so the next obtain starts from an empty
        // buffer.
        buffer.clear();
        freeBuffers.add(buffer);
    }
}
