/*
 * Groups chunks per track path in a LinkedList that is appended on creation. It also keeps a
 * volatile running byte total, which CacheModel adds to and subtracts from.
 */
package media.cache;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The chunks of each track in the order they were created, oldest first, and the bytes they hold
 * together; eviction takes chunks from the front.
 */
public final class ChunkTable {
    public final HashMap<String, LinkedList<ChunkReader>> chunksByTrack = new HashMap<>();
    public volatile long totalBytes;

    /**
     * Synchronized, so concurrent adds cannot create two lists for one path.
     */
    public final synchronized void add(String path, ChunkReader chunk) {
        LinkedList<ChunkReader> list = chunksByTrack.get(path);
        if (list == null) {
            list = new LinkedList<>();
            chunksByTrack.put(path, list);
        }
        list.add(chunk);
    }
}
