/*
 * Supplies the backup machinery with DatabaseFileCopier callbacks. It stores the application, the
 * backup and snapshot files and the database name, and each create() call builds a new copier from
 * those same four values.
 */
package app.dbbackup;

import android.app.Application;

import app.backup.state.BackupProvider;
import app.backup.state.ResultCallback;

import java.io.File;

public final class DatabaseFileCopierFactory implements BackupProvider {
    public final File backupFile, snapshotFile;
    public final String databaseName;
    public final Application application;

    public DatabaseFileCopierFactory(Application application,
     File backupFile, File snap, String dbName){
        this.backupFile = backupFile;
        snapshotFile = snap;
        databaseName = dbName;
        this.application = application;
    }

    @Override
    public final ResultCallback create() {
        return new DatabaseFileCopier(application,backupFile,
                snapshotFile,databaseName);
    }
}
