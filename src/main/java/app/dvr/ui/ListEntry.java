/*
 * Sets the arguments on a DVR dialog and shows it under one shared tag: through MainActivity's
 * screen controller when possible, and through the plain fragment manager otherwise.
 */
package app.dvr.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;

import com.solrorio.tv.MainActivity;

/** Shows the DVR dialogs: over the Live TV screen through its dialog manager, elsewhere plainly. */
public final class ListEntry {
    public static final String TAG = "halfsized_dialog";

    private ListEntry() {
    }

    /**
     * Shows the dialog with the arguments. keepSidePanelHistory and keepProgramGuide tell the Live
     * TV screen which of its panels stay behind the dialog.
     */
    public static void showDialog(Activity activity, DialogFragment dialog, Bundle args,
            boolean keepSidePanelHistory, boolean keepProgramGuide) {
        // A null or finishing activity gets nothing, and the dialog's arguments stay unset.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dialog.setArguments(args);
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).mainScreenController.showDialogFragment(dialog, TAG);
        } else {
            dialog.show(activity.getFragmentManager(), TAG);
        }
    }
}
