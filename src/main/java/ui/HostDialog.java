package ui;

import android.app.DialogFragment;

/**
 * A dialog shown over the Live TV screen; the screen's dialog manager (MainScreenController) keeps
 * the one showing as its currentDialog and dismisses it before showing another.
 */
public abstract class HostDialog extends DialogFragment {
}
