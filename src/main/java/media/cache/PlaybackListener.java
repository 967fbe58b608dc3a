package media.cache;

/**
 * Events of the timeshift buffer that the playing session listens to.
 */
public interface PlaybackListener {
    /** The oldest time still held in the buffer, in wall-clock ms, moved to startTimeMs. */
    void onPlayerPosition(long startTimeMs);

    /** Writing to the buffer cannot keep up with the stream. */
    void onDiskTooSlow();

    /** The buffer was released and its chunks dropped. */
    void onBufferReleased();
}
