/*
 * Only holds the Listener callback interface; the private constructor keeps the class from being
 * instantiated.
 */
package app.events;

/**
 * Player-side events a live TV session listens to, next to the buffer events of
 * media.cache.PlaybackListener.
 */
public final class PlayerEvents {

    public interface Listener {
        /** Samples of the current stream have arrived. */
        void onMediaDataAvailable();

        /** A transfer of bytes took elapsedMs; source tells which data source it came from. */
        void onBytesTransferred(long bytes, long elapsedMs, int source);

        /**
         * enabled is the new state of silence skipping.
         */
        void onSkipSilenceEnabledChanged(boolean enabled);

        /** The stream reached its end. */
        void onPlaybackEnded();
    }

    private PlayerEvents() {
    }
}
