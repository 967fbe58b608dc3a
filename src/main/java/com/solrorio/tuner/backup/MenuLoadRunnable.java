/*
 * Installs the backup menu's actions on a BackupMenuFragment by passing buildMenuItems' list to
 * setActions; the fragment posts it from onResume.
 */
package com.solrorio.tuner.backup;

public final class MenuLoadRunnable implements Runnable {
    public final BackupActivity.BackupMenuFragment fragment;


    public MenuLoadRunnable(BackupActivity.BackupMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {

        // Any exception is swallowed, leaving the fragment's previous actions in place.
        try {
            fragment.setActions(BackupActivity.BackupMenuFragment.buildMenuItems(fragment));
        } catch (Exception ignore) {
        }
    }
}
