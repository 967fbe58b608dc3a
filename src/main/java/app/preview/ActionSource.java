package app.preview;

/**
 * Implementations report a fixed type string, such as "playback".
 */
public interface ActionSource {

    /**
     * Returns the source type.
     */
    String getType();
}
