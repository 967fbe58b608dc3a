/*
 * Static entry points that either show the stop-recording dialog or make the recording step depend
 * on writable storage; the start and stop methods only forward to them.
 */
package app.dvr.ui;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

import com.solrorio.tv.R;

import dvrdialog.RecordingChoiceDialogFragment;

/** DVR steps started from the Live TV screen. */
public final class DvrActions {
    private DvrActions() {
    }

    /** Asks whether to stop the channel's recording; the listener gets the choice. */
    public static void showStopRecordingDialog(Activity activity, long channelId, int kind,
            RecordingChoiceDialogFragment.RecordingChoiceListener listener) {
        // A finishing activity gets no dialog. The tag includes the channel id, so each channel's
        // dialog has a tag of its own.
        if (activity.isFinishing()) {
            return;
        }
        RecordingChoiceDialogFragment.newInstance(listener)
                .show(activity.getFragmentManager(), "dvr_stop_recording_" + channelId);
    }

    /**
     * Forwards to showStopRecordingDialog unchanged.
     */
    public static void stopRecording(Activity activity, long channelId, int kind,
            RecordingChoiceDialogFragment.RecordingChoiceListener listener) {
        showStopRecordingDialog(activity, channelId, kind, listener);
    }

    /**
     * Runs the recording step when the recordings storage can be written; otherwise tells the
     * user it is missing.
     */
    public static void prepareRecording(Activity activity, String inputId, Runnable onReady) {
        // Either mounted external storage or a writable app files directory is enough; onReady
        // runs on the calling thread.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || activity.getFilesDir().canWrite()) {
            onReady.run();
        } else {
            Toast.makeText(activity, R.string.dvr_msg_storage_missing, Toast.LENGTH_LONG).show();
        }
    }

    public static void startRecording(Activity activity, String inputId, Runnable onReady) {
        prepareRecording(activity, inputId, onReady);
    }
}
