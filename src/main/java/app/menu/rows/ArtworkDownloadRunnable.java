/*
 * Resolves the presenter's current channel by its URI and passes it to TvUtils.addChannel; it is
 * meant to run on its own worker thread.
 */
package app.menu.rows;

import android.content.Context;
import android.os.Looper;

import com.solrorio.tuner.util.ChannelUtil;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.menu.MenuPresenter;

/** A {@link Runnable} that passes the current channel to {@link TvUtils#addChannel}. */
public final class ArtworkDownloadRunnable implements Runnable {
    public final MenuPresenter presenter;

    /** Constructor. */
    public ArtworkDownloadRunnable(MenuPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        // Looper.prepare throws if the thread already has a Looper, so run must be called on a
        // fresh thread, as FavoriteAddClickListener does, and never on the main thread.
        Looper.prepare();

        Context context = presenter.context;

        TvUtils.addChannel(
                context,
                ChannelUtil.getChannel(context, presenter.activity.channelTuner.currentChannel.getUri()));
    }
}
