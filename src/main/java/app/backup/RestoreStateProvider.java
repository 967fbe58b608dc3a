/*
 * create returns whatever BackupActivity.backupHelper holds at call time, so BackupTask sets it
 * first.
 */
package app.backup;

import app.backup.state.BackupProvider;
import app.backup.state.ResultCallback;

import com.solrorio.tuner.backup.BackupActivity;

public final class RestoreStateProvider implements BackupProvider {
    @Override
    public final ResultCallback create() {
        return BackupActivity.backupHelper;
    }
}
