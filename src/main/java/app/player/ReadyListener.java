package app.player;

import app.bundle.u0_2;

public final class ReadyListener
implements e2.p_2.c_2 {
    public final PlaybackController.ControllerState controllerState;

    public ReadyListener(PlaybackController.ControllerState controllerState) {
        this.controllerState = controllerState;
    }

    @Override
    public void a(u0_2 timeline) {
        timeline.m(0, new u0_2.c_2());
        PlaybackController.ControllerState controllerState = this.controllerState;
        // Only the first timeline is kept, and later calls leave it as is.
        if (controllerState.timeline != null) {
            return;
        }
        PlaybackController controller = controllerState.this$0;
        // Nothing is stored while the controller state is 4.
        if (controller.state == 4) {
            return;
        }
        controllerState.timeline = timeline;
        // The timeline is recorded even when the worker thread has died. In that case no message
        // is sent.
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
