/*
 * When the dialog button is clicked, deletes the file named by the intent's data. It shows
 * "Deleted!" only if the file existed, was a regular file and delete returned true; otherwise it
 * shows nothing.
 */
package app.backup;

import android.content.DialogInterface;
import android.content.Intent;

import com.solrorio.tuner.backup.BackupActivity;

import java.io.File;

public final class DeleteFileListener implements DialogInterface.OnClickListener {
    public final BackupActivity.BackupMenuFragment.DeleteFileRunnable task;
    public final Intent intent;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        BackupActivity.BackupMenuFragment.DeleteFileRunnable deleteFileRunnable = this.task;
        // The Uri's whole string form is used as the path, so deletion only works when that string
        // is itself a filesystem path.
        File file = new File(this.intent.getData().toString());
        if (file.exists() && file.isFile() && file.delete()) {
            BackupActivity.showMessage(deleteFileRunnable.fragment.getActivity(), "Deleted!");
        }
    }

    public DeleteFileListener(BackupActivity.BackupMenuFragment.DeleteFileRunnable task, Intent intent) {
        this.task = task;
        this.intent = intent;
    }
}
