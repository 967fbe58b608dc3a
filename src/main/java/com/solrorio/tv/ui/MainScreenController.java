/*
 * Tracks the Live TV screen's dialog and overlay state for the activity it was built with. It
 * shows one dialog fragment at a time, dismissing the previous one, and holds a mode plus a
 * pending-update flag. Overlays are kept as a bit set that showOverlay and hideOverlay switch bit
 * by bit.
 */
package com.solrorio.tv.ui;

import android.app.DialogFragment;

import androidx.fragment.app.FragmentActivity;

/**
 * Keeps the Live TV screen's dialogs: shows one dialog fragment at a time and remembers whether the
 * new-sources dialog is up. The mode is 1 while an update is applied and 2 when idle.
 */
public final class MainScreenController {
    public final FragmentActivity activity;
    public boolean showingNewSources;
    public boolean pendingUpdate;
    /**
     * Starts at 2, the idle value.
     */
    public int mode = 2;
    public DialogFragment currentDialog;

    public MainScreenController(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Shows the dialog unless the activity is going away; a dialog already shown is replaced. */
    public void showDialogFragment(DialogFragment dialog, String tag) {
        // A finishing or destroyed activity gets no dialog, and currentDialog keeps pointing at
        // the old one.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // dismissAllowingStateLoss lets the old dialog go even after the activity's state was
        // saved. The isAdded check skips dialogs that were already removed.
        if (currentDialog != null && currentDialog.isAdded()) {
            currentDialog.dismissAllowingStateLoss();
        }
        currentDialog = dialog;
        dialog.show(activity.getFragmentManager(), tag);
    }

    public void updateState(int mode) {
        this.mode = mode;
        // Unlike setMode, this also clears pendingUpdate.
        pendingUpdate = false;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** The overlays shown, as flags. */
    public int overlayFlags;

    public void showOverlay(int flag) {
        // OR sets only the given bits: flags 0b001 with showOverlay(0b100) become 0b101.
        overlayFlags |= flag;
    }

    public void hideOverlay(int flag) {
        // AND with the complement clears only those bits: 0b101 with hideOverlay(0b001) becomes
        // 0b100.
        overlayFlags &= ~flag;
    }
}
