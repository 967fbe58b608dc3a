/*
 * Copies a database file between its live location, found through the application's database path
 * for the stored name, and two fixed files. The auth-failure callback saves the live database to
 * the backup file, and the service-failure callback restores the live database from the snapshot
 * file. Each copy transfers the source channel's full size, starting at offset 0, into a newly
 * opened output stream. I/O errors are printed and rethrown wrapped: as WrappedException when
 * backing up and as ProcessException when restoring.
 */
package app.dbbackup;

import android.app.Application;

import app.backup.errors.ProcessException;
import app.backup.errors.WrappedException;
import app.backup.state.ResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class DatabaseFileCopier implements ResultCallback {
    public final File backupFile, snapshotFile;
    public final String databaseName;
    public final Application application;

    public DatabaseFileCopier(Application app, File backUpFile, File snapshotFile, String dbName) {
        backupFile = backUpFile;
        this.snapshotFile = snapshotFile;
        databaseName = dbName;
        application = app;
    }

    // Copies the live database into the backup file.
    @Override
    public final void onAuthFailure() throws WrappedException {
        File db = application.getDatabasePath(databaseName);
        try {
            FileInputStream inputStream = new FileInputStream(db);
            FileChannel src = inputStream.getChannel();
            // Opening the output stream truncates any previous backup before the copy writes into
            // it.
            FileOutputStream outStream = new FileOutputStream(backupFile);
            FileChannel dest = outStream.getChannel();
            dest.transferFrom(src, 0, src.size());

            src.close();
            dest.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new WrappedException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new WrappedException(e);
        }
    }

    // Overwrites the live database with the snapshot file.
    @Override
    public final void onServiceFailure() throws ProcessException {

        File db = application.getDatabasePath(databaseName);
        try {
            FileInputStream inputStream = new FileInputStream(snapshotFile);
            FileChannel src = inputStream.getChannel();
            // The live database is the destination here, so opening its output stream empties it
            // before any snapshot bytes are written.
            FileOutputStream outStream = new FileOutputStream(db);
            FileChannel dest = outStream.getChannel();
            dest.transferFrom(src, 0, src.size());

            src.close();
            dest.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new ProcessException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ProcessException(e);
        }
    }
}
