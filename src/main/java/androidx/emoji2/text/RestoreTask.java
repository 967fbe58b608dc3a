/*
 * Restores from the file named by the picker intent, records the outcome in a shared
 * AtomicBoolean, and then posts UI steps to the activity through runOnUiThread, so run can be
 * called off the UI thread. The constructor only stores its arguments, and run casts them to the
 * backup fragment, the Intent and the AtomicBoolean, so an argument of the wrong type fails only
 * when the task runs.
 */
package androidx.emoji2.text;

import android.content.Intent;

import app.backup.BackupStateProvider;
import app.backup.errors.EncodingException2;
import app.backup.errors.ProcessException;
import app.backup2.BackupManager;

import com.solrorio.tuner.backup.BackupActivity;
import com.solrorio.tuner.backup.ConfirmCompletedRunnable;
import com.solrorio.tuner.backup.ReplaceWithProgressRunnableAlt;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Project helper parked in this package: the restore run of the backup screen (kind 1). It opens
 * the picked backup file, restores preferences, databases and cached data from it, then asks to
 * restart the app (ConfirmCompletedRunnable) or reports the failure, and removes the progress step.
 */
public final class RestoreTask implements Runnable {
    public final Object owner;
    /**
     * Stored by the constructor but not read by run.
     */
    public final int kind;
    public final Object argument;
    public final Object extra;

    public RestoreTask(Object owner, int kind, Object argument, Object extra) {
        this.owner = owner;
        this.kind = kind;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void run() {
        BackupActivity.BackupMenuFragment fragment = (BackupActivity.BackupMenuFragment) owner;
        Intent intent = (Intent) argument;
        AtomicBoolean completed = (AtomicBoolean) extra;
        try {
            // intent.getData() must not be null. A NullPointerException here is not caught, so run
            // would end before any UI step.
            BackupActivity.backupHelper = new BackupManager(fragment.getActivity().getApplication(), intent.getData().toString(),
                    BackupActivity.preferenceNames, BackupActivity.databaseNames, BackupActivity.tempPaths);
            new BackupStateProvider().create().onServiceFailure();
            // The flag is set only after both calls return. Any exception other than the two
            // caught skips every later step, including the progress step.
            completed.set(true);
        } catch (EncodingException2 | ProcessException e) {
            e.printStackTrace();
            completed.set(false);
            // On failure the exception message goes to showMessage first, and then the fixed
            // failure text below.
            BackupActivity.showMessage(fragment.getActivity(), e.getMessage());
        }
        // The flag is read back from the AtomicBoolean, the same object that
        // ConfirmCompletedRunnable receives.
        if (completed.get()) {
            fragment.getActivity().runOnUiThread(new ConfirmCompletedRunnable(fragment, completed));
        } else {
            BackupActivity.showMessage(fragment.getActivity(), "Restore Failed!");
        }
        // Posted in both outcomes, and after the confirmation step when the restore succeeded.
        fragment.getActivity().runOnUiThread(new ReplaceWithProgressRunnableAlt(fragment));
    }
}
