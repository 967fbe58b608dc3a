package recording;

import android.widget.Toast;

import com.solrorio.tv.R;

/**
 * Tells the user, on the main thread, that a recording failed.
 */
public final class RecordingErrorTask implements Runnable {
    public final RecordingController controller;

    public RecordingErrorTask(RecordingController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        Toast.makeText(controller.context, R.string.dvr_notification_error, Toast.LENGTH_SHORT).show();
    }
}
