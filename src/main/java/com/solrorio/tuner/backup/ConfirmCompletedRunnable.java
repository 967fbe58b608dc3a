/*
 * Shows a dialog telling the user an operation has completed, with an ExitAppListener handling the
 * response. If the dialog cannot be shown, the error is printed, the shared completed flag is set
 * back to false, and the exception message appears as a toast.
 */
package com.solrorio.tuner.backup;

import app.backup.ExitAppListener;

import com.solrorio.tuner.util.AppUtils;
import com.solrorio.tv.R;

import java.util.concurrent.atomic.AtomicBoolean;

// Shows the confirm-completed dialog for the backup menu
public final class ConfirmCompletedRunnable implements Runnable {
    public final BackupActivity.BackupMenuFragment menuFragment;
    public final AtomicBoolean completed;

    public ConfirmCompletedRunnable(BackupActivity.BackupMenuFragment menuFragment, AtomicBoolean completed) {
        this.menuFragment = menuFragment;
        this.completed = completed;
    }

    @Override
    public final void run() {
        try {
            AppUtils.showConfirmDialog(menuFragment.getActivity(),
                    menuFragment.getString(R.string.confirm_completed_title),
                    menuFragment.getString(R.string.confirm_completed_notice),
                    new ExitAppListener());
        } catch (Exception e) {

            e.printStackTrace();
            // The flag is shared with whoever created this runnable, so they can see the
            // completion dialog did not appear.
            completed.set(false);
            BackupActivity.showMessage(menuFragment.getActivity(), e.getMessage());

        }
    }
}
