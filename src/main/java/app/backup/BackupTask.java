/*
 * Runs a backup on request. It builds a BackupManager from the chosen location and stores it in
 * the shared BackupActivity.backupHelper, then queues a RestoreStateProvider that returns that
 * same field, executes the queue and reports the outcome. The caller's AtomicBoolean carries
 * success or failure back. At the end the fragment's activity gets a result message and a
 * ReplaceWithProgressRunnable posted to the UI thread.
 */
package app.backup;

import android.content.Intent;
import androidx.fragment.app.FragmentActivity;

import app.backup.errors.EncodingException2;
import app.backup.errors.WrappedException;
import app.backup2.BackupManager;
import app.tasks.TaskQueue;

import com.solrorio.tuner.backup.BackupActivity;
import com.solrorio.tuner.backup.ReplaceWithProgressRunnable;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Operation 0 runs a backup for a BackupMenuFragment. (The scene change that R8 had merged into
 * this class as the other operations is app.dispatch.SceneChangeTask.) The Object fields are cast
 * per case, so callers must pass the matching types.
 */
public final class BackupTask implements Runnable {
    public final Object argument;
    public final Object extra;
    public final int operation;
    public final Object owner;

    @Override
    public final void run() {
        // Only operation 0 is handled; any other value makes run return without doing anything.
        int i = this.operation;
        Object obj = this.extra;
        Object obj2 = this.argument;
        Object owner = this.owner;
        switch (i) {
            case 0: {
                BackupActivity.BackupMenuFragment fragment = (BackupActivity.BackupMenuFragment) owner;
                Intent intent = (Intent) obj2;
                AtomicBoolean atomicBoolean2 = (AtomicBoolean) obj;
                try {
                    // The helper must be stored before the queue runs, because the queued
                    // provider's create reads BackupActivity.backupHelper. The location passed in
                    // is the intent's data Uri as a string.
                    BackupActivity.backupHelper = new BackupManager(fragment.getActivity().getApplication(), intent.getData().toString(),
                            BackupActivity.preferenceNames, BackupActivity.databaseNames, BackupActivity.tempPaths);
                    TaskQueue queue = new TaskQueue();
                    RestoreStateProvider provider = new RestoreStateProvider();
                    ((List) queue.tasks).add(provider);
                    queue.execute();
                    atomicBoolean2.set(true);
                } catch (EncodingException2 | WrappedException e) {
                    e.printStackTrace();
                    atomicBoolean2.set(false);
                    // On failure the user sees two messages: the exception text here, then "Backup
                    // Failed!" below.
                    BackupActivity.showMessage(fragment.getActivity(), e.getMessage());
                }
                FragmentActivity activity;
                String message;
                if (atomicBoolean2.get()) {
                    activity = fragment.getActivity();
                    message = "Backup Completed!";
                } else {
                    activity = fragment.getActivity();
                    message = "Backup Failed!";
                }
                BackupActivity.showMessage(activity, message);
                // Posted with runOnUiThread so the fragment's views are changed on the main
                // thread, whatever thread runs this task.
                fragment.getActivity().runOnUiThread(new ReplaceWithProgressRunnable(fragment));
                return;
            }
        }
    }

    public BackupTask(Object owner, int operation, Object argument, Object extra) {
        this.operation = operation;
        this.owner = owner;
        this.argument = argument;
        this.extra = extra;
    }
}
