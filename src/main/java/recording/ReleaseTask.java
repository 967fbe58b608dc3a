package recording;

/**
 * Releases the recording's session once its recorded-program uri has arrived.
 */
public final class ReleaseTask implements Runnable {
    public final RecordingController controller;

    public ReleaseTask(RecordingController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.release();
    }
}
