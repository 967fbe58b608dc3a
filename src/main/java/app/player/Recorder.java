/*
 * Wraps a PlaybackController as its owner and connects two listener paths. Buffer events pass
 * through a PlaybackListener that renames them onto the given CacheListener. The controller's stop
 * reaches onStopped on the worker thread, which forwards it to listener on handler when both were
 * set after construction. prepare refuses a released controller; release hands straight to the
 * controller.
 */
package app.player;

import android.net.Uri;
import android.os.Handler;

import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import java.io.IOException;

import media.cache.CacheListener;
import media.cache.CacheModel;
import media.cache.PlaybackListener;

/**
 * Writes a stream into a recording's cache through a PlaybackController in recording mode. When
 * extraction stops, listener hears it (a DeferredCall) on handler.
 */
public final class Recorder {
    public final PlaybackController controller;
    public SampleStream.Listener listener;
    public Handler handler;

    public Recorder(Uri uri, DataSource.Factory dataSourceFactory, CacheModel cache, final CacheListener cacheListener,
            boolean recording, MediaSourceEventListener eventListener) {
        // The buffer's events reach the session under its own names.
        PlaybackListener bufferListener = new PlaybackListener() {
            @Override
            public void onPlayerPosition(long startTimeMs) {
                // A player position report reaches the session as a seek.
                cacheListener.onSeek(startTimeMs);
            }

            @Override
            public void onDiskTooSlow() {
                // A disk too slow to keep up is reported as buffering.
                cacheListener.onBuffering();
            }

            @Override
            public void onBufferReleased() {
                // A released buffer is reported as loading having stopped.
                cacheListener.onLoadingChanged(false);
            }
        };
        this.controller = new PlaybackController(uri, dataSourceFactory, cache, bufferListener, recording, eventListener);
        // Setting owner is what routes the controller's stop() to onStopped.
        controller.owner = this;
    }

    public final void prepare(SampleStream.PrepareCallback callback) throws IOException {
        // State 4 means the controller has been released and cannot be prepared again.
        if (controller.state == 4) {
            throw new IOException("Recorder already released");
        }
        controller.prepare(callback);
    }

    public final void release() {
        controller.release();
    }

    /** Called on the worker thread when extraction stopped. */
    public final void onStopped(long positionUs, boolean finished) {
        // handler is read once, so the null check and the post use the same value.
        Handler target = this.handler;
        if (target != null && listener != null) {
            // When no handler or listener is set, the stop event is dropped.
            target.post(new DeferredCall(listener, finished, positionUs));
        }
    }
}
