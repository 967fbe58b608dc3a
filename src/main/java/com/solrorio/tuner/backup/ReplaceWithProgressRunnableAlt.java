/*
 * Behaves the same as ReplaceWithProgressRunnable: it removes the shared progress step through the
 * menu fragment's fragment manager and prints any exception.
 */
package com.solrorio.tuner.backup;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

public final class ReplaceWithProgressRunnableAlt implements Runnable {
    public final BackupActivity.BackupMenuFragment menuFragment;

    public ReplaceWithProgressRunnableAlt(BackupActivity.BackupMenuFragment menuFragment) {
        this.menuFragment = menuFragment;
    }

    @Override
    public final void run() {

        try {

            FragmentManager fm = menuFragment.getFragmentManager();
            FragmentTransaction transaction =
                    fm.beginTransaction();
            // Removes the same static instance that onActivityResult added, so the progress screen
            // disappears from over the menu.
            transaction.remove(BackupActivity.progressStep);
            transaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
