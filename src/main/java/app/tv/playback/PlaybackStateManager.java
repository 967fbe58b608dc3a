/*
 * Holds one mutable flag inside a final State object. setAvailable overwrites it and notifies
 * nobody, so readers must poll state.available.
 */
package app.tv.playback;

/** Whether the tuned channel can be controlled (paused, rewound) right now. */
public final class PlaybackStateManager {
    public static final class State {
        public boolean available;
    }

    public final State state = new State();

    public void setAvailable(boolean available) {
        state.available = available;
    }
}
