/*
 * Holds no state and cannot be instantiated; it only gives a namespace to VolumeListener, which
 * callers implement to reapply volume.
 */
package volume;

/** Player volume control: what follows the audio focus. */
public final class VolumeController {
    private VolumeController() {
    }

    /** Re-applies the player's volume (or pause) for the current audio focus. */
    public interface VolumeListener {
        void applyVolume();
    }
}
