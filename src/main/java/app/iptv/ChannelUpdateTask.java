/*
 * Carries a program count and a channel count into EpgParser.notifyProgress when run; buildGuide
 * hands it to AsyncResult.runAsync.
 */
package app.iptv;

import com.solrorio.tuner.util.EpgParser;

import java.util.concurrent.Callable;

public final class ChannelUpdateTask implements Callable {
    public final int end;
    public final int value;

    public ChannelUpdateTask(int value, int end) {
        this.value = value;
        this.end = end;
    }

    @Override
    public final Object call() {
        EpgParser.notifyProgress(this.value, this.end);
        return null;
    }
}
