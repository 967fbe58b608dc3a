/*
 * Stores the constructor arguments for SharedPrefsBackup and builds a new instance on each
 * create() call. Every callback therefore uses the same named preferences and the same backup and
 * restore files.
 */
package app.prefs;

import android.app.Application;

import app.backup.state.BackupProvider;
import app.backup.state.ResultCallback;

import java.io.File;

public final class SharedPrefsBackupFactory implements BackupProvider {
	public final File backupFile;
	public final File restoreFile;
	public final Application application;
	public final String prefsName;

	public SharedPrefsBackupFactory(Application application, File backupFile, File restoreFile, String prefsName) {
		this.application = application;
		this.prefsName = prefsName;
		this.backupFile = backupFile;
		this.restoreFile = restoreFile;
	}

	@Override
	public final ResultCallback create() {
		// A fresh object per call; no instance is cached or shared between callers.
		return new SharedPrefsBackup(application, backupFile, restoreFile, prefsName);
	}
}
