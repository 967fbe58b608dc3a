/*
 * Callers fill the public tasks list before calling execute(). Each run calls create() on every
 * provider to get a new item, so running twice repeats all the work.
 */
package app.tasks;

import app.backup.errors.WrappedException;
import app.backup.state.BackupProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a backup over the given providers: execute() makes each provider's item save itself
 * (onAuthFailure), in order; the first failure stops the run.
 */
public final class TaskQueue {
    public final List<BackupProvider> tasks = new ArrayList<>();

    public void execute() throws WrappedException {
        for (BackupProvider provider : tasks) {
            provider.create().onAuthFailure();
        }
    }
}
