/*
 * Implements BackupProvider by returning a new ZipBackup on every create() call, built from the
 * application, the two staging files and the directory name fixed at construction. Nothing is
 * cached, so each caller gets its own ZipBackup, while all of them see the same four final values.
 */
package zipbackup;

import android.app.Application;

import app.backup.state.BackupProvider;
import app.backup.state.ResultCallback;

import java.io.File;

/**
 * Each create() call builds a new ZipBackup for one directory of the app's cache path, sharing the
 * same staging files and directory name.
 */
public final class ZipBackupFactory implements BackupProvider {
    public final Application application;
    public final File backupFile;
    public final File restoreFile;
    public final String dirName;

    public ZipBackupFactory(Application application, File backupFile, File restoreFile, String dirName) {
        this.application = application;
        this.backupFile = backupFile;
        this.restoreFile = restoreFile;
        this.dirName = dirName;
    }

    @Override
    public final ResultCallback create() {
        return new ZipBackup(application, backupFile, restoreFile, dirName);
    }
}
