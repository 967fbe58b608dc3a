package app.preview;

/**
 * An action source of the playback type.
 */
public final class PlaybackSource implements ActionSource {
    /**
     * Set once in the constructor and never reassigned.
     */
    @SuppressWarnings("WeakerAccess") public final String name;

    public PlaybackSource(String name) {
        this.name = name;
    }

    @Override
    public String getType() {
        // Same constant for every instance, whatever the name holds.
        return "playback";
    }
}
