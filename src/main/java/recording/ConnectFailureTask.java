package recording;

/**
 * Run when the recording session could not be connected: the recording fails with reason 3.
 */
public final class ConnectFailureTask implements Runnable {
    public final RecordingController controller;

    public ConnectFailureTask(RecordingController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.failRecording(RecordingController.REASON_CONNECTION_FAILED);
    }
}
