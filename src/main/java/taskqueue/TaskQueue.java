/*
 * Runs the registered items in list order, in two passes: prepare calls onAuthFailure on each item
 * and execute calls onServiceFailure on each. An exception from one item leaves the loop at once,
 * so later items are not called; TaskRegistry fills items.
 */
package taskqueue;

import app.backup.errors.EncodingException2;
import app.backup.errors.ProcessException;
import app.backup.errors.WrappedException;
import app.backup.state.ResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The backup items of one BackupManager, in registration order. prepare() saves each item to its
 * staging file (onAuthFailure); execute() restores each item from it (onServiceFailure). The first
 * failing item stops the run.
 */
public final class TaskQueue {
    public final List<ResultCallback> items = new ArrayList<>();

    public void prepare() throws EncodingException2, WrappedException {
        for (ResultCallback item : items) {
            item.onAuthFailure();
        }
    }

    public void execute() throws EncodingException2, ProcessException {
        for (ResultCallback item : items) {
            item.onServiceFailure();
        }
    }
}
