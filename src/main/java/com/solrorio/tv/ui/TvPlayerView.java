/*
 * Lists what a playing channel view must provide to audio focus handling: whether it plays,
 * whether it can pause, and pause, resume and volume control.
 */
package com.solrorio.tv.ui;

/** A view that plays a tuned channel: what audio focus handling needs of it. */
public interface TvPlayerView {
    boolean isPlaying();

    /** True when the content can be paused (timeshift), false for plain live playback. */
    boolean isPausable();

    void pause();

    void resume();

    void setStreamVolume(float volume);
}
