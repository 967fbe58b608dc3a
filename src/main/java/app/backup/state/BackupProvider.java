package app.backup.state;

/**
 * Hands out the backup item (a {@link ResultCallback}) that a backup or restore run works on.
 */
public interface BackupProvider {
    ResultCallback create();
}
