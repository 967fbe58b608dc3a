/*
 * Keeps, per track path, a sorted map from keyframe time to the chunk and byte offset holding it,
 * plus the chunk lists in ChunkTable and the byte total that drives eviction. Writers call
 * createChunk at each indexed keyframe, and readers call lookup to find where to start; for a
 * persistent storage the index is rebuilt by loadIndex on the first lookup. When the storage is
 * over its limit, evictOldest moves each track's kept start forward, and removeChunk then closes
 * and drops the chunks before it. Most methods lock the model, and loadIndex and evictOldest are
 * reached from the locked lookup and createChunk.
 */
package media.cache;

import android.media.MediaFormat;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The chunk cache of one stream: per track (keyed by its path, the track id) an index from
 * keyframe times to the chunk and byte offset holding them, kept in a Storage (a timeshift
 * directory or a recording's folder). timestamps holds each track's oldest time still kept;
 * chunks before it are evicted when the storage says so.
 */
public final class CacheModel {

    /** Where the chunks and their metadata live. */
    public interface Storage {
        ArrayList<IndexEntry> readIndex(String path) throws IOException;

        List<TrackInfo> readTracks(boolean audio);

        File getDirectory();

        boolean hasSpaceFor(long bytes);

        boolean isPersistent();

        void writeIndex2(String path, SortedMap<Long, Pair<ChunkReader, Integer>> index) throws IOException;

        void writeCaptions(AbstractList tracks) throws IOException;

        void writeTracks(AbstractList tracks, boolean audio) throws IOException;

        /** True when totalBytes (with pendingBytes more to come) is over the storage's limit. */
        boolean shouldEvict(long totalBytes, long pendingBytes);

        void appendIndexEntry(String path, int count, long positionUs, ChunkReader chunk, int offset) throws IOException;
    }

    /** One index record: a keyframe time, the id of the chunk holding it and its byte offset. */
    public static final class IndexEntry {
        public final long positionUs;
        public final long chunkId;
        public final int offset;

        public IndexEntry(long positionUs, long chunkId, int offset) {
            this.positionUs = positionUs;
            this.chunkId = chunkId;
            this.offset = offset;
        }
    }

    /** A stored track: its format and its id (the path of its chunks). */
    public static final class TrackInfo {
        public final MediaFormat format;
        public final String id;

        public TrackInfo(MediaFormat format, String id) {
            this.format = format;
            this.id = id;
        }
    }

    public final Storage storage;
    public final ChunkTable chunkTable = new ChunkTable();
    /**
     * Per track, the time of the oldest keyframe still kept. It is set at the first keyframe or at
     * load, raised by evictOldest, and read by removeChunk to decide what to drop.
     */
    public final HashMap<String, Long> timestamps = new HashMap<>();
    /**
     * Per track, keyframe time to (chunk, byte offset in that chunk). It is a TreeMap so lookup
     * can use floorEntry and eviction can clear a headMap.
     */
    public final HashMap<String, TreeMap<Long, Pair<ChunkReader, Integer>>> indexes = new HashMap<>();
    public PlaybackListener listener;
    /**
     * Id of the newest chunk created, so ids stay strictly increasing even when two chunks are
     * created in the same millisecond.
     */
    public long lastChunkId;

    public CacheModel(Storage storage) {
        this.storage = storage;
    }

    /**
     * Called by ChunkReader.write after each sample, so totalBytes counts the header and payload
     * of every record in every chunk.
     */
    public final synchronized void onBytesWritten(long bytes) {
        chunkTable.totalBytes += bytes;
    }

    public static String chunkFileName(String path, long chunkId) {
        // The zero-padded 16-digit hex keeps one track's file names sorting in id order: path v0
        // with id 255 gives v0_00000000000000ff.chunk.
        return String.format(Locale.ENGLISH, "%s_%016x.chunk", path, chunkId);
    }

    /**
     * The chunk and offset holding the last keyframe at or before positionUs (the first one when
     * positionUs is earlier), or null when nothing is cached for the track.
     */
    public final synchronized Pair<ChunkReader, Integer> lookup(long positionUs, String path) throws IOException {
        TreeMap<Long, Pair<ChunkReader, Integer>> index = indexes.get(path);
        // Only a persistent storage has an index file to fall back on; a timeshift track with no
        // index yet has nothing cached.
        if (index == null && storage.isPersistent()) {
            index = loadIndex(path);
        }
        if (index == null || index.isEmpty()) {
            return null;
        }
        Map.Entry<Long, Pair<ChunkReader, Integer>> entry = index.floorEntry(positionUs);
        // With keyframes at 0, 2000000 and 4000000, a lookup of 3000000 gives the 2000000 entry,
        // 4000000 gives its own entry, and -5 falls back to the 0 entry.
        return entry != null ? entry.getValue() : index.firstEntry().getValue();
    }

    /** Rebuilds a stored track's index and chunk list from its index file. */
    public final TreeMap<Long, Pair<ChunkReader, Integer>> loadIndex(String path) throws IOException {
        TreeMap<Long, Pair<ChunkReader, Integer>> index = new TreeMap<>();
        HashMap<Long, ChunkReader> chunks = new HashMap<>();
        ChunkReader previous = null;
        for (IndexEntry entry : storage.readIndex(path)) {
            // Several index entries share one chunk, so each distinct chunkId gets one
            // ChunkReader, registered once in chunkTable.
            ChunkReader chunk = chunks.get(entry.chunkId);
            if (chunk == null) {
                chunk = new ChunkReader(this, new File(storage.getDirectory(), chunkFileName(path, entry.chunkId)),
                        entry.positionUs, entry.chunkId, null);
                chunks.put(entry.chunkId, chunk);
                chunkTable.add(path, chunk);
                if (previous != null) {
                    // Chunks are linked in the order their ids first appear in the index file,
                    // which gives readers a next chain to follow.
                    previous.next = chunk;
                }
                previous = chunk;
            }
            index.put(entry.positionUs, Pair.create(chunk, entry.offset));
        }
        indexes.put(path, index);
        if (!index.isEmpty()) {
            // An empty index file sets no kept start, so removeChunk does nothing for that track.
            timestamps.put(path, index.firstKey());
        }
        return index;
    }

    /**
     * Records the keyframe at positionUs. With no current chunk a new chunk file starting there is
     * created and returned; otherwise the keyframe is indexed at offset in current and null is
     * returned. Evicts the oldest chunks first when the storage is over its limit.
     */
    public final synchronized ChunkReader createChunk(String path, long positionUs, BufferRecycler recycler,
            ChunkReader current, int offset, boolean isVideo) throws IOException {
        // The space check comes first, so a full disk throws before any index or chunk state
        // changes.
        if (!storage.hasSpaceFor(chunkTable.totalBytes)) {
            throw new IOException("Not enough storage space");
        }
        if (storage.shouldEvict(chunkTable.totalBytes, 0L)) {
            // Eviction only moves kept starts and trims indexes. The bytes are freed later, when
            // removeChunk drops the chunk files, so totalBytes stays high until then.
            evictOldest();
        }
        TreeMap<Long, Pair<ChunkReader, Integer>> index = indexes.get(path);
        if (index == null) {
            index = new TreeMap<>();
            indexes.put(path, index);
            // The first keyframe of a track becomes its kept start.
            timestamps.put(path, positionUs);
        }
        ChunkReader chunk = current;
        ChunkReader created = null;
        if (chunk == null) {
            // Two chunks created in the same millisecond 1000 get ids 1000 and 1001, and a clock
            // that steps back still yields lastChunkId + 1.
            long chunkId = Math.max(System.currentTimeMillis(), lastChunkId + 1);
            lastChunkId = chunkId;
            chunk = new ChunkReader(this, new File(storage.getDirectory(), chunkFileName(path, chunkId)),
                    positionUs, chunkId, recycler);
            chunkTable.add(path, chunk);
            // A new chunk is empty, so its first keyframe is at byte 0 whatever offset the caller
            // passed.
            offset = 0;
            created = chunk;
        }
        index.put(positionUs, Pair.create(chunk, offset));
        if (storage.isPersistent()) {
            // index.size() is taken after the put, so the count passed includes this entry.
            storage.appendIndexEntry(path, index.size(), positionUs, chunk, offset);
        }
        return created;
    }

    /**
     * Moves every track's kept start past its oldest chunk; the IO handler deletes the chunk files
     * once no reader needs them. The listener hears the new start as wall-clock ms.
     */
    public final void evictOldest() {
        long newStartMs = Long.MAX_VALUE;
        for (Map.Entry<String, TreeMap<Long, Pair<ChunkReader, Integer>>> entry : indexes.entrySet()) {
            LinkedList<ChunkReader> chunks = chunkTable.chunksByTrack.get(entry.getKey());
            // A track with fewer than two chunks is skipped, so a track's only chunk is never
            // evicted.
            if (chunks == null || chunks.size() < 2) {
                continue;
            }
            Long kept = timestamps.get(entry.getKey());
            ChunkReader nextKept = null;
            for (ChunkReader chunk : chunks) {
                // The kept start moves to the first chunk that begins after it. With chunks at 0,
                // 10000000 and 20000000 and kept 0, the start becomes 10000000 and the index
                // entries before it are cleared.
                if (kept == null || chunk.startTimeUs > kept) {
                    nextKept = chunk;
                    break;
                }
            }
            if (nextKept == null) {
                continue;
            }
            timestamps.put(entry.getKey(), nextKept.startTimeUs);
            entry.getValue().headMap(nextKept.startTimeUs).clear();
            // Chunk ids are creation times in ms, so the smallest new first-kept id across all
            // tracks is the buffer's new start.
            newStartMs = Math.min(newStartMs, nextKept.id);
        }
        if (newStartMs != Long.MAX_VALUE && listener != null) {
            listener.onPlayerPosition(newStartMs);
        }
    }

    /** Drops the track's chunks that lie before its kept start. */
    public final synchronized void removeChunk(String path, BufferRecycler recycler) {
        LinkedList<ChunkReader> chunks = chunkTable.chunksByTrack.get(path);
        Long kept = timestamps.get(path);
        if (chunks == null || kept == null) {
            return;
        }
        ChunkReader first;
        // Stops at the first chunk that is still kept or has no next, which includes the chunk
        // still being written.
        while ((first = chunks.peek()) != null && first.startTimeUs < kept && first.next != null) {
            chunks.poll();
            // Subtracting here, and not in evictOldest, is what brings totalBytes back under the
            // storage's limit.
            chunkTable.totalBytes -= first.sizeBytes;
            // Timeshift chunk files are deleted; a recording's files stay on disk.
            ChunkReader.ChunkReaderSlot.release(first, !storage.isPersistent());
        }
    }

    /** Stores the formats of the recorded tracks. */
    public final void writeTracks(List<TrackInfo> tracks, boolean audio) throws IOException {
        // The list is copied into an ArrayList because Storage takes an AbstractList.
        storage.writeTracks(new ArrayList<>(tracks), audio);
    }

    /** Closes every chunk; a timeshift buffer's files are deleted. */
    public final synchronized void release() {
        // Same persistence rule as removeChunk: only files of a non-persistent storage are
        // deleted.
        boolean delete = !storage.isPersistent();
        for (LinkedList<ChunkReader> chunks : chunkTable.chunksByTrack.values()) {
            for (ChunkReader chunk : chunks) {
                ChunkReader.ChunkReaderSlot.release(chunk, delete);
            }
            chunks.clear();
        }
        chunkTable.totalBytes = 0L;
        indexes.clear();
        timestamps.clear();
        if (listener != null) {
            listener.onBufferReleased();
        }
    }
}
