/*
 * Declares pause and resume for something that plays media.
 */
package app.tv.playback;

public interface PlaybackControl {
    void pause();

    void resume();
}
