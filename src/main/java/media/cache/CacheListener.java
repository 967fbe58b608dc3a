/*
 * Declares the callbacks a cache writer raises, carrying a loading flag or a write position in
 * microseconds.
 */
package media.cache;

/**
 * Events of a recorder that writes a stream into the cache: loading started or stopped, the
 * writer is waiting for data, and the write position moved.
 */
public interface CacheListener {
    void onLoadingChanged(boolean loading);

    void onBuffering();

    void onSeek(long positionUs);
}
