/*
 * Bridges the player to the chunk cache. setTracks starts a HandlerThread and a ChunkIoHandler;
 * writes, disables, end of stream and release then become messages on that thread, and loads start
 * through io.startLoad. writeSample blocks until the sample is stored, while readData polls
 * per-track queues filled by the IO handler. The enabled flags and seekPositionUs decide which
 * tracks load and from where. setTracks must run before any method that uses io or enabled.
 */
package media.cache;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.decoder.DecoderInputBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sample buffer over a chunk cache: samples written by the extractor go into chunk files through
 * a ChunkIoHandler on its own thread, and the player reads them back per track. reason is 0 for
 * live (timeshift) playback, 1 for playing a recording and 2 for recording.
 */
public final class ChunkFactory {
    /** Keyframes are indexed at most this often. */
    public static final long SHORT_BLOCK_US = 2000000L;
    /** A new chunk file is started at most this often (timeshift uses the short block). */
    public static final long LONG_BLOCK_US = 10000000L;

    public final CacheModel cache;
    public final PlaybackListener listener;
    public final boolean trickplay;
    public final int reason;
    public final BufferRecycler recycler = new BufferRecycler(0);
    /**
     * readData reports end of stream only when this is set and the track's queue is empty;
     * seekToUs clears it.
     */
    public volatile boolean exhausted;
    /**
     * Checked by writeSample before each write, so a failed cache rejects further samples with an
     * IOException.
     */
    public volatile boolean errorOccurred;
    public ChunkIoHandler io;
    public HandlerThread ioThread;
    public List<String> trackIds = new ArrayList<>();
    public boolean[] enabled = new boolean[0];
    /**
     * The last seek target; enable starts a newly enabled track's load from here.
     */
    public long seekPositionUs;

    public ChunkFactory(CacheModel cache, PlaybackListener listener, boolean trickplay, int reason) {
        this.cache = cache;
        this.listener = listener;
        this.trickplay = trickplay;
        this.reason = reason;
        cache.listener = listener;
    }

    /** Starts the IO thread for these tracks; when writing, a first chunk is opened per track. */
    public final void setTracks(List<String> ids, List<Format> formats) {
        // The id list is copied, so later changes to ids do not reach the IO handler.
        this.trackIds = new ArrayList<>(ids);
        this.enabled = new boolean[ids.size()];
        this.ioThread = new HandlerThread("ChunkIoHandler");
        ioThread.start();
        this.io = new ChunkIoHandler(trackIds, new ArrayList<>(formats), reason, cache, recycler,
                new ChunkIoHandler.ChunkSource(this) {
                });
        io.handler = new Handler(ioThread.getLooper(), io);
        // Reason 0 and reason 2 both write, so live timeshift gets a first chunk per track just as
        // recording does.
        if (reason != 1) {
            for (int i = 0; i < trackIds.size(); i++) {
                io.handler.sendMessage(io.handler.obtainMessage(2, i));
            }
        }
    }

    /** Hands one sample of track to the writer and waits until it is stored. */
    public final void writeSample(int track, DecoderInputBuffer buffer) throws IOException {
        if (errorOccurred) {
            throw new IOException("Writing to the cache failed");
        }
        ConditionVariable written = new ConditionVariable();
        long startMs = System.currentTimeMillis();
        io.handler.sendMessage(io.handler.obtainMessage(6,
                new ChunkIoHandler.ChunkTask(track, buffer.timeUs, buffer, written, null)));
        // Blocking leaves buffer untouched by the caller until the IO thread is done with it.
        written.block();
        // A write that holds the stream up for more than a second means the disk is too slow.
        if (System.currentTimeMillis() - startMs > 1000L && listener != null) {
            // The sample is still stored either way; a write that takes 1500 ms only adds this
            // callback.
            listener.onDiskTooSlow();
        }
    }

    /** No more samples will be written; readers see the end once they reach it. */
    public final void endOfStream() {
        if (io != null) {
            // Nothing is sent before setTracks has created io.
            io.handler.sendEmptyMessage(4);
        }
    }

    public final void enable(int track) {
        // Needs setTracks first: before it, enabled is empty and io is null.
        enabled[track] = true;
        io.startLoad(track, seekPositionUs);
    }

    public final void disable(int track) {
        enabled[track] = false;
        // Message 3 with the track index is handled on the IO thread after any messages already
        // queued.
        io.handler.sendMessage(io.handler.obtainMessage(3, track));
    }

    public final void seekToUs(long positionUs) {
        this.seekPositionUs = positionUs;
        // Clearing exhausted stops readData from reporting end of stream for the old position.
        this.exhausted = false;
        // Only enabled tracks restart loading; a disabled track starts from seekPositionUs when it
        // is enabled later.
        for (int i = 0; i < enabled.length; i++) {
            if (enabled[i]) {
                io.startLoad(i, positionUs);
            }
        }
    }

    /** Copies the next sample of track into dest: -4 read (or end of stream), -3 nothing yet. */
    public final int readData(int track, DecoderInputBuffer dest) {
        ConcurrentLinkedQueue<DecoderInputBuffer> queue = io.pendingQueues[track];
        DecoderInputBuffer sample = queue != null ? queue.poll() : null;
        if (sample == null) {
            // End of stream is reported only once the writer is exhausted and this track's queue
            // is drained, so no queued sample is lost.
            if (exhausted && (queue == null || queue.isEmpty())) {
                dest.clear();
                dest.addFlag(C.BUFFER_FLAG_END_OF_STREAM);
                return C.RESULT_BUFFER_READ;
            }
            return C.RESULT_NOTHING_READ;
        }
        // The sample was filled by put calls, so its position is its byte count.
        int size = sample.data.position();
        dest.ensureSpaceForWrite(size);
        // flip sets the limit to that count and the position to 0, so put copies exactly the
        // sample's bytes.
        sample.flip();
        dest.data.put(sample.data);
        dest.timeUs = sample.timeUs;
        // Only the keyframe flag is carried over to the player.
        dest.setFlags(sample.isKeyFrame() ? C.BUFFER_FLAG_KEY_FRAME : 0);
        // The copied sample goes back to the shared pool.
        recycler.recycle(sample);
        return C.RESULT_BUFFER_READ;
    }

    /** Loading runs on the IO thread, so there is nothing to drive here. */
    public final boolean continueLoading(long positionUs) {
        return false;
    }

    public final void release() throws IOException {
        if (io != null) {
            // Message 4 is queued before message 7, and a Looper handles messages sent without
            // delay in order, so end of stream is processed before the IO thread receives
            // released. This thread then blocks on released before quitting the IO thread.
            io.handler.sendEmptyMessage(4);
            ConditionVariable released = new ConditionVariable();
            io.handler.sendMessage(io.handler.obtainMessage(7, released));
            released.block();
            ioThread.quitSafely();
        }
        // The cache is released even when no IO thread was started; this closes every chunk and
        // deletes timeshift files.
        cache.release();
        // An IO failure is reported only after the thread and the cache are shut down.
        if (io != null && io.failed) {
            throw new IOException("Chunk cache failed");
        }
    }
}
