/*
 * Turns each added provider into one item right away and appends it to queue, so adding the same
 * provider twice yields two items.
 */
package tasks;

import app.backup.state.BackupProvider;

import taskqueue.TaskQueue;

/**
 * Collects the backup items of one BackupManager: each added provider creates one item, kept in
 * queue in the order added.
 */
public final class TaskRegistry {
    public final TaskQueue queue = new TaskQueue();

    public void add(BackupProvider provider) {
        queue.items.add(provider.create());
    }
}
