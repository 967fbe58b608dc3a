/*
 * Runs per-track chunk reading and writing on one Handler thread: callers post messages, and
 * handleMessage sends each one to load, prepare, stop, finish, read, write, release or seek. For
 * reading, each track has a readStates slot that points into a chain of ChunkReader objects found
 * through chunkCache. fillQueue copies samples from that slot into the track's inputQueues entry
 * and reposts itself until three buffers are waiting. Writes go through writeStates: writeBuffer
 * starts a new cached chunk at key frames that reach nextLoadUs, then opens the poster's
 * ConditionVariable. While not released and with trackType 0, every message first evicts cached
 * chunks that start before all active readers. Static helpers turn media3 Format values into
 * platform MediaFormat objects.
 */
package media.cache;

import android.media.MediaFormat;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Pair;

import androidx.activity.z;
import androidx.media3.decoder.DecoderInputBuffer;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.MediaFormatUtil;
import androidx.media3.common.util.Util;


public final class ChunkIoHandler implements Handler.Callback {

    /**
     * Message codes read by handleMessage; codes 2, 3, 4, 6 and 7 appear in the switch as bare
     * literals.
     */
    private static final int MSG_LOAD = 1;
    private static final int MSG_READ = 5;
    private static final int MSG_SEEK = 8;

    /**
     * Payload carried in Message.obj; which fields matter depends on the code: load uses
     * positionUs and queue, write uses buffer and completion, seek uses positionUs.
     */
    public static final class ChunkTask
    {
        public final int trackIndex;
        public final long positionUs;
        public final DecoderInputBuffer buffer;
        public final ConditionVariable completion;
        public final ConcurrentLinkedQueue<DecoderInputBuffer> queue;

        public ChunkTask(int trackIndex, long positionUs, DecoderInputBuffer buffer, ConditionVariable completion, ConcurrentLinkedQueue<DecoderInputBuffer> queue) {
            this.trackIndex = trackIndex;
            this.positionUs = positionUs;
            this.buffer = buffer;
            this.completion = completion;
            this.queue = queue;
        }

        public ChunkTask() {
            throw null;
        }
    }

    /**
     * The owner's factory receives the exhausted and errorOccurred flags that this handler sets.
     */
    public abstract static class ChunkSource
    {
        final ChunkFactory factory;

        ChunkSource(ChunkFactory factory) {
            this.factory = factory;
        }
    }

    /**
     * startLoad stores here the queue that loadChunk later installs in inputQueues, so a consumer
     * can hold it before the load runs.
     */
    public final ConcurrentLinkedQueue<DecoderInputBuffer>[] pendingQueues;
    /**
     * Queue fed by fillQueue; loadChunk replaces it, and message 3 drains it into the recycler.
     */
    public final ConcurrentLinkedQueue<DecoderInputBuffer>[] inputQueues;
    /**
     * A key frame at or past this time makes writeBuffer start a new chunk; starts at
     * SHORT_BLOCK_US.
     */
    public final long[] nextLoadUs;
    /**
     * A new chunk is linked to the current write chunk only while the key frame is before this
     * time; starts at blockDurationUs.
     */
    public final long[] nextCheckUs;
    /**
     * Read slot offset recorded after the last queued sample; fillQueue passes it as the seek
     * position for trackType 1.
     */
    public final long[] lastQueuedUs;
    /**
     * Timestamp of the last queued sample; seekTo uses it to look the chunk up again.
     */
    public final long[] lastOutputUs;
    /**
     * Both slot arrays are filled in the constructor, so entries are never null, though their
     * chunk may be.
     */
    public final ChunkReader.ChunkReaderSlot[] readStates;
    public final ChunkReader.ChunkReaderSlot[] writeStates;

    public final int trackCount;
    public final int trackType;
    public final long blockDurationUs;
    public final List<Format> formats;
    public final List<String> chunkPaths;
    public final CacheModel chunkCache;
    public final BufferRecycler bufferRecycler;
    public final ChunkSource owner;
    /**
     * Integer track indexes added by loadChunk and removed by message 3; their read positions
     * limit eviction.
     */
    public final ArraySet activeTracks = new ArraySet();
    /**
     * Largest key-frame timestamp seen by writeBuffer; it only grows.
     */
    public long lastTimeUs = 0L;

    /**
     * Nothing in this class assigns the handler, so it must be set before startLoad or any message
     * is posted.
     */
    public Handler handler;
    /**
     * Set when a handled message throws IOException, together with the owner factory's
     * errorOccurred.
     */
    public boolean failed;
    /**
     * Set once by message 4; after that writeBuffer writes nothing.
     */
    public boolean prepared;
    /**
     * Set by message 7; from then on handleMessage does no work.
     */
    public boolean released;

    /**
     * trackCount comes from chunkPaths, and the same index selects the entry in formats,
     * chunkPaths and every per-track array.
     */
    public ChunkIoHandler(List chunkPaths, List formats, int trackType, CacheModel chunkCache, BufferRecycler bufferRecycler, ChunkSource owner) {
        this.trackCount = chunkPaths.size();
        this.chunkPaths = chunkPaths;
        this.formats = formats;
        this.trackType = trackType;
        this.chunkCache = chunkCache;
        this.bufferRecycler = bufferRecycler;
        this.owner = owner;
        this.pendingQueues = new ConcurrentLinkedQueue[this.trackCount];
        this.inputQueues = new ConcurrentLinkedQueue[this.trackCount];
        this.nextLoadUs = new long[this.trackCount];
        this.nextCheckUs = new long[this.trackCount];
        this.lastQueuedUs = new long[this.trackCount];
        this.lastOutputUs = new long[this.trackCount];
        this.readStates = new ChunkReader.ChunkReaderSlot[this.trackCount];
        this.writeStates = new ChunkReader.ChunkReaderSlot[this.trackCount];
        // trackType 0 spaces nextCheckUs by SHORT_BLOCK_US; any other type uses LONG_BLOCK_US.
        this.blockDurationUs = (this.trackType == 0) ? ChunkFactory.SHORT_BLOCK_US : ChunkFactory.LONG_BLOCK_US;
        for (int i = 0; i < this.trackCount; i++) {
            this.nextLoadUs[i] = ChunkFactory.SHORT_BLOCK_US;
            this.nextCheckUs[i] = this.blockDurationUs;
            this.readStates[i] = new ChunkReader.ChunkReaderSlot();
            this.writeStates[i] = new ChunkReader.ChunkReaderSlot();
        }
    }

    /**
     * Can be called off the handler thread: it only builds the queue and posts MSG_LOAD, leaving
     * the work to loadChunk.
     */
    public final void startLoad(int trackIndex, long positionUs) {
        ConcurrentLinkedQueue<DecoderInputBuffer> queue = new ConcurrentLinkedQueue();
        this.pendingQueues[trackIndex] = queue;
        ChunkTask ChunkTask = new ChunkTask(trackIndex, positionUs, null, null, queue);
        this.handler.sendMessage(this.handler.obtainMessage(MSG_LOAD, ChunkTask));
    }

    public final void loadChunk(ChunkTask task) throws IOException {
        int trackIndex = task.trackIndex;
        // Cancels pending reads so no fillQueue runs against the slot that is about to be
        // replaced.
        this.handler.removeMessages(MSG_READ, trackIndex);

        String path = chunkPaths.get(trackIndex);
        // lookup yields the reader and a byte offset, or null; on null nothing changes, the track
        // is not marked active and no read is posted.
        Pair pair = this.chunkCache.lookup(task.positionUs, path);
        if (pair == null) return;

        activeTracks.add(trackIndex);

        ChunkReader.ChunkReaderSlot slot = this.readStates[trackIndex];
        ChunkReader reader = (ChunkReader) pair.first;
        int positionBytes = (Integer) pair.second;

        // A retained previous chunk loses retention, and its file is closed unless its finished
        // flag is set; seekTo and fillQueue repeat this step.
        ChunkReader chunkReader = slot.chunk;
        if (chunkReader != null && chunkReader.retained) {
            chunkReader.retained = false;
            if (!chunkReader.finished) {
                try {
                    if (chunkReader.file != null) {
                        chunkReader.file.close();
                    }
                } finally {
                    chunkReader.file = null;
                }
            }
        }
        ChunkReader.release(reader);

        slot.chunk = reader;
        // This field holds a byte offset here despite its name; fillQueue compares it with
        // sizeBytes.
        slot.positionUs = positionBytes;

        // Buffers left in the old queue go back to the recycler before the task's queue takes its
        // place.
        if (this.inputQueues[trackIndex] != null) {
            ConcurrentLinkedQueue<DecoderInputBuffer> queue = this.inputQueues[trackIndex];
            DecoderInputBuffer buffer;
            while ((buffer = queue.poll()) != null) {
                this.bufferRecycler.recycle(buffer);
            }
        }
        this.inputQueues[trackIndex] = task.queue;
        // Starts the read loop for this track.
        handler.sendMessage(handler.obtainMessage(MSG_READ, trackIndex));
    }

    @Override
    public final boolean handleMessage(Message message) {
        // Returning true after release swallows messages that are still queued.
        if (this.released) {
            return true;
        }
        // Evict cached chunks that lie before the earliest position still being read.
        if (this.trackType == 0 && !this.activeTracks.isEmpty()) {
            // Smallest start time among active readers; an active track with no chunk counts as 0,
            // which keeps every chunk starting at 0 or later.
            long minPositionUs = Long.MAX_VALUE;
            Iterator iterator = this.activeTracks.iterator();
            while (iterator.hasNext()) {
                int trackIndex = (Integer) iterator.next();
                ChunkReader chunkReader = this.readStates[trackIndex].chunk;
                minPositionUs = Math.min(minPositionUs, chunkReader == null ? 0L : chunkReader.startTimeUs);
            }

            for (int i = 0; i < this.trackCount; i++) {
                String path = this.chunkPaths.get(i);
                Long timestamp = (Long) this.chunkCache.timestamps.get(path);
                // The per-path timestamp also caps the limit, and a missing one gives 0; with
                // readers at 6 s and 4 s and a timestamp of 5 s, the limit is 4 s, so chunks
                // starting at 0 s and 2 s go and the 4 s chunk stays.
                long safeMin = Math.min(timestamp == null ? 0L : timestamp, minPositionUs);

                ChunkTable cacheTable = chunkCache.chunkTable;
                LinkedList linkedList;
                ChunkReader next;
                // The list is fetched again on each pass and only its head is checked, so eviction
                // stops at the first chunk at or past the limit.
                while ((linkedList = (LinkedList) cacheTable.chunksByTrack.get(path)) != null
                        && (next = (ChunkReader) linkedList.peek()) != null
                        && next.startTimeUs < safeMin) {
                    // The peeked chunk's size leaves totalBytes before the chunk is polled and
                    // released.
                    cacheTable.totalBytes -= next.sizeBytes;
                    next = (ChunkReader) linkedList.poll();
                    if (next == null) break;
                    ChunkReader.ChunkReaderSlot.release(next, !chunkCache.storage.isPersistent());
                }
            }
        }

        // An IOException from any branch marks the handler and the owner factory as failed, and
        // still counts as handled.
        try {
            Integer trackIndex;
            ChunkReader chunkReader;
            switch (message.what) {
                case MSG_LOAD:
                    loadChunk((ChunkTask) message.obj);
                    return true;
                // Opens a fresh write chunk for the track.
                case 2:
                    prepareChunk((Integer) message.obj);
                    return true;
                // Stops reading the track: it leaves activeTracks, its queued buffers are recycled
                // and pending reads are cancelled; its read slot keeps its chunk.
                case 3:
                    trackIndex = (Integer) message.obj;
                    this.activeTracks.remove(trackIndex);
                    if (this.inputQueues[trackIndex] != null) {
                        ConcurrentLinkedQueue<DecoderInputBuffer> queue = this.inputQueues[trackIndex];
                        DecoderInputBuffer buffer;
                        while ((buffer = queue.poll()) != null) {
                            this.bufferRecycler.recycle(buffer);
                        }
                    }
                    this.handler.removeMessages(MSG_READ, trackIndex);
                    return true;
                // Runs once. It ends writing on all tracks and checks whether every read slot is
                // empty.
                case 4:
                    if (!this.prepared) {
                        this.prepared = true;
                        boolean allExhausted = true;
                        for (int i = 0; i < this.trackCount; i++) {
                            // Once any read slot holds a chunk, the flag stays false for the
                            // remaining tracks.
                            if (allExhausted && this.readStates[i].chunk == null) {
                                allExhausted = true;
                            } else {
                                allExhausted = false;
                            }

                            // Close every chunk that is still open for writing.
                            try {
                                // A write chunk with finished set is sealed: next cleared,
                                // finished reset, ready set, and its file closed unless retained;
                                // errors are printed so later tracks are still handled.
                                chunkReader = this.writeStates[i].chunk;
                                if (chunkReader != null && chunkReader.finished) {
                                    chunkReader.next = null;
                                    chunkReader.finished = false;
                                    chunkReader.ready = true;
                                    if (!chunkReader.retained) {
                                        try {
                                            if (chunkReader.file != null) {
                                                chunkReader.file.close();
                                            }
                                        } finally {
                                            chunkReader.file = null;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Signals the end of input to the owner only when no track had a read
                        // chunk.
                        if (allExhausted) {
                            this.owner.factory.exhausted = true;
                        }
                    }
                    return true;
                case MSG_READ:
                    fillQueue((Integer) message.obj);
                    return true;
                case 6:
                    writeBuffer((ChunkTask) message.obj);
                    return true;
                // Drops all queued messages, marks the handler released, then opens completion so
                // the waiting thread resumes.
                case 7:
                    ConditionVariable completion = (ConditionVariable) message.obj;
                    this.handler.removeCallbacksAndMessages(null);
                    this.released = true;
                    completion.open();
                    this.activeTracks.clear();
                    return true;
                case MSG_SEEK:
                    // All exceptions are caught here, so a failed lookup in seekTo is printed and
                    // does not set failed.
                    try {
                        seekTo((ChunkTask) message.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                // Returning false passes unknown codes on to the Handler.
                default:
                    return false;
            }
        } catch (IOException e) {
            this.owner.factory.errorOccurred = true;
            this.failed = true;
            return true;
        }
    }

    public final void fillQueue(int trackIndex) throws IOException {
        // Removing queued reads first keeps at most one pending read per track.
        this.handler.removeMessages(MSG_READ, trackIndex);
        DecoderInputBuffer buffer;

        // Back-pressure: with three or more buffers waiting, nothing is read and the check repeats
        // in 10 ms.
        if (this.inputQueues[trackIndex] != null && this.inputQueues[trackIndex].size() >= 3) {
            this.handler.sendMessageDelayed(this.handler.obtainMessage(MSG_READ, trackIndex), 10);
            return;
        }

        ChunkReader.ChunkReaderSlot slot = this.readStates[trackIndex];
        if (slot.chunk != null) {
            if (slot.chunk != null) {
                ChunkReader chunk = slot.chunk;
                // A ready chunk whose byte offset has reached sizeBytes is used up, so the slot
                // moves to its successor at offset 0; with no successor the slot becomes empty.
                boolean atEnd = chunk != null && chunk.ready && slot.positionUs == chunk.sizeBytes;
                if (atEnd) {
                    ChunkReader next = slot.chunk.next;
                    ChunkReader chunkReader = slot.chunk;
                    if (chunkReader.retained) {
                        chunkReader.retained = false;
                        if (!chunkReader.finished) {
                            try {
                                if (chunkReader.file != null) {
                                    chunkReader.file.close();
                                }
                            } finally {
                                chunkReader.file = null;
                            }
                        }
                    }

                    if (next != null) {
                        ChunkReader.release(next);
                    }

                    slot.chunk = next;
                    slot.positionUs = 0L;
                }
            }

            buffer = null;
            if (slot.chunk != null) {
                try {
                    // An IllegalStateException from readSample empties the slot, so the track
                    // stops reading and later calls fall through to the end check.
                    buffer = ChunkReader.readSample(slot.chunk, slot);
                } catch (IllegalStateException ill) {
                    ill.printStackTrace();
                    slot.chunk = null;
                }
            }

            if (buffer != null) {
                // The track's inputQueues entry must already exist here, as installed by
                // loadChunk.
                this.inputQueues[trackIndex].offer(buffer);
                this.lastQueuedUs[trackIndex] = this.readStates[trackIndex].positionUs;
                this.lastOutputUs[trackIndex] = buffer.timeUs;
                // After a successful read, the next read is posted at once, so the queue fills
                // until the cap of three.
                this.handler.sendMessage(this.handler.obtainMessage(MSG_READ, trackIndex));
            } else {
                // With no sample and trackType 1, a seek is posted: seekTo finds the chunk by
                // lastOutputUs and restores the byte offset from lastQueuedUs.
                if (this.trackType == 1) {
                    long lastQueued = this.lastQueuedUs[trackIndex];
                    ChunkTask task = new ChunkTask(trackIndex, lastQueued, null, null, null);
                    this.handler.sendMessage(this.handler.obtainMessage(MSG_SEEK, task));
                }
                this.handler.sendMessageDelayed(this.handler.obtainMessage(MSG_READ, trackIndex), 10);
            }
            return;
        }
        // No chunk to read: the end is reached only once every track has run out.
        for (int i = 0; i < this.trackCount; i++) {
            if (this.readStates[i].chunk != null) {
                return;
            }
        }
        // Set only when every track's read slot is empty.
        this.owner.factory.exhausted = true;
    }

    /**
     * Creates a chunk at time 0 with no predecessor and offset 0; for trackType 2, video and image
     * formats are flagged. An IOException from createChunk reaches handleMessage, while later
     * errors are only printed.
     */
    public final void prepareChunk(int trackIndex) throws IOException {
        boolean isVideo = false;

        if (this.trackType == 2) {
            isVideo = MimeTypes.isVideo(this.formats.get(trackIndex).sampleMimeType) || MimeTypes.isImage(this.formats.get(trackIndex).sampleMimeType);
        }

        ChunkReader chunkReader = this.chunkCache.createChunk(chunkPaths.get(trackIndex), 0L, bufferRecycler, null, 0, isVideo);

        try {
            ChunkReader.ChunkReaderSlot slot = writeStates[trackIndex];

            // The previous write chunk, if its finished flag is set, is linked to the new chunk
            // through next and sealed before the slot switches to the new chunk.
            if (slot.chunk != null && slot.chunk.finished) {
                slot.chunk.next = chunkReader;
                slot.chunk.finished = false;
                slot.chunk.ready = true;
                if (!slot.chunk.retained) {
                    try {
                        if (slot.chunk.file != null) {
                            slot.chunk.file.close();
                        }
                    } finally {
                        slot.chunk.file = null;
                    }
                }
            }
            ChunkReader.openForWrite(chunkReader);

            slot.chunk = chunkReader;
            slot.positionUs = 0L;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The finally block opens completion on every path, so the posting thread is released even
     * when nothing is written.
     */
    public final void writeBuffer(ChunkTask ChunkTask) throws IOException {
        try {
            if (this.prepared) {
                String message = z.H(null);
                new IllegalStateException(message);
                TextUtils.isEmpty(null);
                if (!TextUtils.isEmpty(message)) {
                    TextUtils.isEmpty("Illegal State");
                }
                return;
            }

            int trackIndex = ChunkTask.trackIndex;
            DecoderInputBuffer buffer = ChunkTask.buffer;
            ChunkReader ChunkReader2 = null;

            // Only key frames can start a new chunk.
            if (buffer.isKeyFrame()) {
                long timeUs = buffer.timeUs;
                if (timeUs > this.lastTimeUs) {
                    this.lastTimeUs = timeUs;
                }
                // A new chunk starts at the old nextLoadUs. The current write chunk is passed as
                // its predecessor only while the key frame is before nextCheckUs; otherwise null
                // is passed.
                if (timeUs >= this.nextLoadUs[trackIndex]) {
                    timeUs = buffer.timeUs;
                    if (timeUs < this.nextCheckUs[trackIndex]) {
                        ChunkReader2 = this.writeStates[ChunkTask.trackIndex].chunk;
                    }
                    // The write slot's current byte offset, narrowed to int, goes to createChunk.
                    int positionBytes = (int) this.writeStates[ChunkTask.trackIndex].positionUs;

                    boolean isVideo;

                    if (this.trackType == 2) {
                        isVideo = MimeTypes.isVideo(this.formats.get(trackIndex).sampleMimeType) || MimeTypes.isImage(this.formats.get(trackIndex).sampleMimeType);
                    } else {
                        isVideo = false;
                    }

                    String path = chunkPaths.get(trackIndex);
                    long position = nextLoadUs[trackIndex];

                    ChunkReader2 = this.chunkCache.createChunk(path, position, bufferRecycler, ChunkReader2, positionBytes, isVideo);
                    // Rounds up to the next multiple of SHORT_BLOCK_US: with that value S, a key
                    // frame at 2.5S gives 2 + 1 = 3, so nextLoadUs becomes 3S.
                    this.nextLoadUs[trackIndex] = ((buffer.timeUs / ChunkFactory.SHORT_BLOCK_US) + 1L) * ChunkFactory.SHORT_BLOCK_US;
                    if (ChunkReader2 != null) {
                        // nextCheckUs moves to the next blockDurationUs boundary only when
                        // createChunk returned a chunk.
                        this.nextCheckUs[trackIndex] = ((buffer.timeUs / this.blockDurationUs) + 1L) * this.blockDurationUs;
                    }
                }
            }
            try {
                // Write errors are printed rather than rethrown, so completion still opens.
                this.writeStates[ChunkTask.trackIndex].write(buffer, ChunkReader2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            ChunkTask.completion.open();
        }
    }

    /**
     * Fills the audio keys; maybeSetInteger skips Format.NO_VALUE, and KEY_PRIORITY exists only
     * from API 23.
     */
    public static MediaFormat createAudioFormat(Format format) {
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, format.sampleMimeType);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, format.channelCount);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, format.sampleRate);
        MediaFormatUtil.setCsdBuffers(mediaFormat, format.initializationData);
        String language = format.language;
        if (language != null) {
            mediaFormat.setString(MediaFormat.KEY_LANGUAGE, language);
        }
        MediaFormatUtil.maybeSetInteger(mediaFormat, MediaFormat.KEY_MAX_INPUT_SIZE, format.maxInputSize);
        if (Util.SDK_INT >= 23) {
            mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0 /* realtime priority */);
        }
        return mediaFormat;
    }

    public static MediaFormat createVideoFormat(Format format) {
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, format.sampleMimeType);
        mediaFormat.setInteger(MediaFormat.KEY_WIDTH, format.width);
        mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, format.height);
        MediaFormatUtil.setCsdBuffers(mediaFormat, format.initializationData);
        float frameRate = format.frameRate;
        // A frame rate of -1 means unset, so the key is left out.
        if (frameRate != -1.0F) {
            mediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        }
        MediaFormatUtil.maybeSetInteger(mediaFormat, "rotation-degrees", format.rotationDegrees);
        MediaFormatUtil.maybeSetColorInfo(mediaFormat, format.colorInfo);
        MediaFormatUtil.maybeSetInteger(mediaFormat, MediaFormat.KEY_MAX_INPUT_SIZE, format.maxInputSize);
        if (Util.SDK_INT >= 23) {
            mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0 /* realtime priority */);
        }
        return mediaFormat;
    }

    /**
     * Builds a text-track MediaFormat; KEY_DURATION is filled from the format's subsampleOffsetUs.
     */
    public static MediaFormat createTextFormat(Format format) {
        MediaFormat mediaFormat = new MediaFormat();
        String mimeType = format.sampleMimeType;
        mediaFormat.setString(MediaFormat.KEY_MIME, mimeType);
        MediaFormatUtil.setCsdBuffers(mediaFormat, format.initializationData);
        mediaFormat.setLong(MediaFormat.KEY_DURATION, format.subsampleOffsetUs);
        String language = format.language;
        if (language != null) {
            mediaFormat.setString(MediaFormat.KEY_LANGUAGE, language);
        }
        return mediaFormat;
    }

    /**
     * Cancels reads, removes the track's chunk from chunkCache, then looks up the chunk that holds
     * lastOutputUs. On a hit the slot resumes at task.positionUs and reading restarts. On a miss
     * an IOException is thrown, which the MSG_SEEK branch catches and prints.
     */
    public final void seekTo(ChunkTask task) throws IOException {
        int trackIndex = task.trackIndex;
        this.handler.removeMessages(MSG_READ, trackIndex);

        this.chunkCache.removeChunk(this.chunkPaths.get(trackIndex), this.bufferRecycler);
        String path = this.chunkPaths.get(trackIndex);
        Pair pair = this.chunkCache.lookup(this.lastOutputUs[trackIndex], path);
        
        if (pair != null) {
            ChunkReader.ChunkReaderSlot slot = this.readStates[trackIndex];
            ChunkReader reader = (ChunkReader) pair.first;
            ChunkReader chunkReader = slot.chunk;
            if (chunkReader != null && chunkReader.retained) {
                chunkReader.retained = false;
                if (!chunkReader.finished) {
                    try {
                        if (chunkReader.file != null) {
                            chunkReader.file.close();
                        }
                    } finally {
                        chunkReader.file = null;
                    }
                }
            }

            ChunkReader.release(reader);
            slot.chunk = reader;
            slot.positionUs = task.positionUs;
            handler.sendMessage(handler.obtainMessage(MSG_READ, trackIndex));
        } else {
            String message = new StringBuilder("Chunk ID:").append(this.chunkPaths.get(trackIndex)).append(" pos:").append(this.lastOutputUs[trackIndex]).append("is not found").toString();
            String formatted = z.H(message, new Object[0]);
            TextUtils.isEmpty("SampleChunkIoHelper");
            if (!TextUtils.isEmpty(formatted)) {
                TextUtils.isEmpty("Null Pointer");
            }
            throw new IOException(message);
        }
    }
}
