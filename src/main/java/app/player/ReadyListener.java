/*
 * Receives timeline updates from a media source for a PlaybackController. When the first usable
 * timeline arrives, it stores it in the shared controller state and wakes the worker by posting
 * message 1 to the controller's handler.
 */
package app.player;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.MediaSource;

public final class ReadyListener
implements MediaSource.MediaSourceCaller {
    public final PlaybackController.ControllerState controllerState;

    public ReadyListener(PlaybackController.ControllerState controllerState) {
        this.controllerState = controllerState;
    }

    @Override
    public void onSourceInfoRefreshed(MediaSource source, Timeline timeline) {
        timeline.getWindow(0, new Timeline.Window());
        PlaybackController.ControllerState controllerState = this.controllerState;
        // Only the first timeline is kept, and later refreshes return here.
        if (controllerState.timeline != null) {
            return;
        }
        PlaybackController controller = controllerState.this$0;
        if (controller.state == 4) {
            return;
        }
        controllerState.timeline = timeline;
        // The timeline stays stored even when the worker thread has ended; only the wake-up is
        // skipped.
        if (!controller.workerThread.isAlive()) {
            return;
        }
        controller.waiting = false;
        try {
            controller.handler.sendEmptyMessage(1);
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }
}
