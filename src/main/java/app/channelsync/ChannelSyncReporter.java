/*
 * Formats deleted, updated and inserted counts into one text and passes it to the owning task's
 * listener under the tag CHANNELLOAD with zero index and total; nothing is sent when that listener
 * is null.
 */
package app.channelsync;

import android.content.Context;

public final class ChannelSyncReporter
{
    public final ChannelSyncTask syncTask;
    public final Context context;

    public ChannelSyncReporter(ChannelSyncTask syncTask, Context context)
    {
        this.syncTask = syncTask;
        this.context = context;
    }
    
    public void reportCounts(long deleted, long updated, long inserted) {
        String countsStr = " New: " + inserted + ", Updated: " + updated + ", Deleted: " + deleted;
        if (syncTask.listener != null) {
            syncTask.listener.onProgress("CHANNELLOAD", 0, countsStr, 0);
        }
    }
}
