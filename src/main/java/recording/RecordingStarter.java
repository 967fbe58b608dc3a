package recording;

/**
 * Background job that starts the recording of the listener's program.
 */
public final class RecordingStarter implements Runnable {
    public final RecorderListener listener;

    public RecordingStarter(RecorderListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.startRecording();
    }
}
