/*
 * Each create call hands back whatever BackupActivity.backupHelper holds at that moment as the
 * ResultCallback.
 */
package app.backup;

import app.backup.state.BackupProvider;
import app.backup.state.ResultCallback;

import com.solrorio.tuner.backup.BackupActivity;

public final class BackupStateProvider implements BackupProvider {
    @Override
    public final ResultCallback create() {
        return BackupActivity.backupHelper;
    }
}
