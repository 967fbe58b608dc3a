/*
 * Shows an AlertDialog that asks whether to stop a recording. The positive button sends
 * CHOICE_STOP and the negative button sends CHOICE_CANCEL to the listener given to newInstance.
 * The dialog has no state of its own beyond that listener.
 */
package dvrdialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.solrorio.tv.R;

/**
 * Asks whether to stop the channel's recording. The listener hears the choice: 1 stop, 0 keep
 * recording.
 */
public class RecordingChoiceDialogFragment extends DialogFragment {
    public static final long CHOICE_STOP = 1L;
    public static final long CHOICE_CANCEL = 0L;

    public interface RecordingChoiceListener {
        void onChoice(long choiceId);
    }

    public RecordingChoiceListener listener;

    public static RecordingChoiceDialogFragment newInstance(RecordingChoiceListener listener) {
        RecordingChoiceDialogFragment fragment = new RecordingChoiceDialogFragment();
        // The listener lives only in this field and not in the arguments. A fragment the system
        // recreates has it null, and choose then does nothing.
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title and both buttons come from string resources; the buttons close the dialog
        // after their handlers run.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dvr_stop_recording_title)
                .setPositiveButton(R.string.dvr_stop_recording, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button means stop.
                        choose(CHOICE_STOP);
                    }
                })
                .setNegativeButton(R.string.dvr_keep_recording, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button keeps the recording.
                        choose(CHOICE_CANCEL);
                    }
                })
                .create();
    }

    private void choose(long choiceId) {
        // Without a listener the choice is dropped.
        if (listener != null) {
            listener.onChoice(choiceId);
        }
    }
}
