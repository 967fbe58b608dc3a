/*
 * Implements Storage for a disposable buffer. The constructor wipes the timeshift folder, and
 * isPersistent is false, so CacheModel deletes chunk files as it drops them. Every index, caption
 * and track write does nothing, and the reads return empty lists. Eviction is driven by
 * shouldEvict against maxBytes, and hasSpaceFor refuses new chunks when the disk could not hold
 * the rest of the buffer plus a reserve.
 */
package media.cache;

import android.content.Context;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

/**
 * Storage of the live timeshift buffer: chunk files in a "timeshift" folder of the cache dir,
 * emptied when the buffer is created, holding at most maxBytes before the oldest chunks are
 * evicted. Nothing of it is kept, so it stores no index or track files.
 */
public final class DvrCache implements CacheModel.Storage {
    /** Free space that must stay on the disk besides the buffer. */
    public static final long MIN_FREE_BYTES = 64L * 1048576L;

    public final Context context;
    public final File directory;
    public final long maxBytes;

    public DvrCache(Context context, File cacheDir, long maxBytes) {
        this.context = context;
        this.directory = new File(cacheDir, "timeshift");
        this.maxBytes = maxBytes;
        // Files already in the folder are deleted, so no old chunk can share an id-based name with
        // a new one.
        directory.mkdirs();
        File[] stale = directory.listFiles();
        if (stale != null) {
            for (File file : stale) {
                file.delete();
            }
        }
    }

    @Override
    public final ArrayList<CacheModel.IndexEntry> readIndex(String path) {
        return new ArrayList<>();
    }

    @Override
    public final List<CacheModel.TrackInfo> readTracks(boolean audio) {
        return new ArrayList<>();
    }

    @Override
    public final File getDirectory() {
        return directory;
    }

    /** True while the disk keeps MIN_FREE_BYTES free beyond what the buffer may still grow by. */
    @Override
    public final boolean hasSpaceFor(long bytes) {
        // Example: maxBytes of 500 MB with 200 MB written needs 300 + 64 = 364 MB usable; once
        // past maxBytes, only the 64 MB reserve is required.
        long stillToWrite = Math.max(0L, maxBytes - bytes);
        return directory.getUsableSpace() >= stillToWrite + MIN_FREE_BYTES;
    }

    @Override
    public final boolean isPersistent() {
        return false;
    }

    @Override
    public final void writeIndex2(String path, SortedMap<Long, Pair<ChunkReader, Integer>> index) {
    }

    @Override
    public final void writeCaptions(AbstractList tracks) {
    }

    @Override
    public final void writeTracks(AbstractList tracks, boolean audio) {
    }

    @Override
    public final boolean shouldEvict(long totalBytes, long pendingBytes) {
        // Example: with maxBytes 100 and totalBytes 90, eviction starts once pendingBytes exceeds
        // 10. CacheModel passes 0, so eviction starts when totalBytes alone passes the limit.
        return totalBytes + pendingBytes > maxBytes;
    }

    @Override
    public final void appendIndexEntry(String path, int count, long positionUs, ChunkReader chunk, int offset) throws IOException {
    }
}
