/*
 * A BackgroundTask with no parameter types that holds one start position in microseconds.
 */
package media.cache;

import task.BackgroundTask;

public final class ChunkPreloadTask extends BackgroundTask<Void, Void, Void> {
    public final long positionUs;

    public ChunkPreloadTask(long positionUs) {
        this.positionUs = positionUs;
    }
}
