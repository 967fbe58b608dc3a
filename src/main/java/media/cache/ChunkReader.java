/*
 * Backs one chunk file with a single RandomAccessFile shared by its writer and readers.
 * ChunkReaderSlot.write switches a writer to a new chunk through openForWrite and ends the old
 * one, setting its next link and closing its file unless a reader retained it.
 * release(ChunkReader) opens a chunk for reading, and readSample reads one record at a slot's byte
 * offset. Record writes and reads both lock the chunk around the seek and the transfer, because
 * the shared file has one file pointer. sizeBytes grows only after a record is fully written, so a
 * reader never sees half a record.
 */
package media.cache;

import androidx.media3.common.C;
import androidx.media3.decoder.DecoderInputBuffer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One chunk file of the cache: samples of one track from startTimeUs on, each stored as
 * size (int), flags (int), time (long) and the sample bytes. A chunk can be read while it is
 * still written: readers stop at sizeBytes, the bytes written so far.
 * finished is true while the chunk is open for writing, ready once writing ended (next is then
 * the chunk that follows, or null), retained while a reader holds it open.
 */
public final class ChunkReader {
    /**
     * Four bytes of size, four of flags and eight of time: 4 + 4 + 8 = 16.
     */
    public static final int HEADER_BYTES = 16;

    /** Creation time in wall-clock ms; stored in the index files as the chunk's id. */
    public final long id;
    public final File path;
    public final long startTimeUs;
    public final BufferRecycler recycler;
    public final CacheModel owner;
    /**
     * Opened read-only by release or read-write by openForWrite; null while closed.
     */
    public RandomAccessFile file;
    public volatile long sizeBytes;
    public volatile boolean finished;
    public volatile boolean ready;
    public boolean retained;
    public volatile ChunkReader next;

    public ChunkReader(CacheModel owner, File path, long startTimeUs, long id, BufferRecycler recycler) {
        this.owner = owner;
        this.path = path;
        this.startTimeUs = startTimeUs;
        this.id = id;
        this.recycler = recycler;
        // A newly created chunk has no file yet, so it starts with sizeBytes 0 and ready false
        // until it is written and ended.
        if (path.exists()) {
            // A stored chunk (a recording) is complete as it is on disk.
            this.sizeBytes = path.length();
            this.ready = true;
        }
    }

    /** Opens the chunk for reading (the file stays open until the reader lets it go). */
    public static void release(ChunkReader chunk) throws IOException {
        if (!chunk.retained) {
            // A chunk still being written keeps its read-write file, since a file is only opened
            // when none is set.
            if (chunk.file == null) {
                chunk.file = new RandomAccessFile(chunk.path, "r");
            }
            chunk.retained = true;
        }
    }

    /** Opens the chunk for writing at its end. */
    public static void openForWrite(ChunkReader chunk) throws IOException {
        if (chunk.finished) {
            throw new IllegalStateException("Chunk is already being written: " + chunk.path);
        }
        // Marks the chunk as being written and not ready; a second openForWrite on it throws.
        chunk.finished = true;
        chunk.ready = false;
        if (chunk.file != null) {
            // Any read-only handle is closed first, so the single file field holds the writable
            // one.
            chunk.file.close();
        }
        chunk.file = new RandomAccessFile(chunk.path, "rw");
    }

    /**
     * Reads the sample at the slot's offset into a buffer from the recycler and moves the offset
     * past it; null when the sample is not fully written yet.
     */
    public static DecoderInputBuffer readSample(ChunkReader chunk, ChunkReaderSlot slot) throws IOException {
        RandomAccessFile file = chunk.file;
        if (file == null) {
            throw new IllegalStateException("Chunk is not open: " + chunk.path);
        }
        // slot.positionUs holds a byte offset into the chunk here.
        long offset = slot.positionUs;
        long written = chunk.sizeBytes;
        // Not even a full header has been written yet, so the slot is left where it was.
        if (offset + HEADER_BYTES > written) {
            return null;
        }
        synchronized (chunk) {
            file.seek(offset);
            int size = file.readInt();
            int flags = file.readInt();
            long timeUs = file.readLong();
            // Example: at offset 0 with 20 bytes written, the header can be read, but a size of 10
            // needs 26 bytes, so null is returned and the slot stays at 0 for a later retry.
            if (offset + HEADER_BYTES + size > written) {
                return null;
            }
            // Chunks loaded from a recording's index have no recycler of their own.
            DecoderInputBuffer buffer = chunk.recycler != null ? chunk.recycler.obtain(size)
                    : new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
            buffer.ensureSpaceForWrite(size);
            byte[] bytes = new byte[size];
            // readFully continues right after the 16 header bytes, where the file pointer now
            // stands.
            file.readFully(bytes);
            buffer.data.put(bytes);
            buffer.setFlags(flags);
            buffer.timeUs = timeUs;
            // The slot moves past the header and payload to the next record.
            slot.positionUs = offset + HEADER_BYTES + size;
            return buffer;
        }
    }

    /** Appends a sample; buffer.data holds the bytes from 0 to its position. */
    public final void write(DecoderInputBuffer buffer) throws IOException {
        int size = buffer.data == null ? 0 : buffer.data.position();
        byte[] bytes = new byte[size];
        // Absolute get(i) copies the bytes without moving the buffer's position.
        for (int i = 0; i < size; i++) {
            bytes[i] = buffer.data.get(i);
        }
        // Only the keyframe and end-of-stream flags are stored.
        int flags = (buffer.isKeyFrame() ? C.BUFFER_FLAG_KEY_FRAME : 0)
                | (buffer.isEndOfStream() ? C.BUFFER_FLAG_END_OF_STREAM : 0);
        synchronized (this) {
            // Seeking to sizeBytes appends even if a reader has moved the shared file pointer.
            file.seek(sizeBytes);
            file.writeInt(size);
            file.writeInt(flags);
            file.writeLong(buffer.timeUs);
            file.write(bytes);
        }
        // Example: a 1000-byte sample grows sizeBytes and the model's total by 1016.
        sizeBytes += HEADER_BYTES + size;
        owner.onBytesWritten(HEADER_BYTES + size);
    }

    /** A reader's or writer's place: the chunk and the byte offset in it. */
    public static final class ChunkReaderSlot {
        public ChunkReader chunk;
        /**
         * Byte offset into chunk at which the next record is read or written.
         */
        public long positionUs;

        /**
         * Writes a sample; a non-null nextChunk first ends the current chunk and moves on to it,
         * so the sample starts the new chunk.
         */
        public final void write(DecoderInputBuffer buffer, ChunkReader nextChunk) throws IOException {
            if (nextChunk != null) {
                ChunkReader current = this.chunk;
                // Ends the chunk being written: it links the chunk to nextChunk, clears finished
                // and sets ready, so readers can follow next.
                if (current != null && current.finished) {
                    current.next = nextChunk;
                    current.finished = false;
                    current.ready = true;
                    // A retained chunk keeps its file open for its reader.
                    if (!current.retained && current.file != null) {
                        try {
                            current.file.close();
                        } finally {
                            // file is set to null even if close throws, so later calls do not
                            // close it again.
                            current.file = null;
                        }
                    }
                }
                openForWrite(nextChunk);
                this.chunk = nextChunk;
                this.positionUs = 0L;
            }
            if (this.chunk == null) {
                throw new IllegalStateException("No chunk open for writing");
            }
            this.chunk.write(buffer);
            // After each write the slot sits at the chunk's end.
            this.positionUs = this.chunk.sizeBytes;
        }

        /** Drops an evicted chunk: closes its file and deletes it when delete is set. */
        public static void release(ChunkReader chunk, boolean delete) {
            try {
                if (chunk.file != null) {
                    chunk.file.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                chunk.file = null;
                // Clearing retained lets a later release(ChunkReader) reopen the file.
                chunk.retained = false;
            }
            if (delete) {
                chunk.path.delete();
            }
        }
    }
}
