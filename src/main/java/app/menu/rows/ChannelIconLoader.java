package app.menu.rows;

import android.content.Context;
import android.os.Looper;

import com.solrorio.tuner.util.ChannelUtil;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.menu.MenuPresenter;

/**
 * Each run calls Looper.prepare, which throws if the thread already has a Looper, so every run
 * needs a fresh thread.
 */
public final class ChannelIconLoader implements Runnable {
	public final MenuPresenter cardMenu;

	public ChannelIconLoader(MenuPresenter cardMenu) {
		this.cardMenu = cardMenu;
	}

	@Override
	public void run() {
		// Runs on a worker thread that needs its own Looper.
		Looper.prepare();
		Context appContext = cardMenu.context;
		// The reverse of ArtworkDownloadRunnable: the current channel leaves the favourites.
		TvUtils.removeChannel(appContext, ChannelUtil.getChannel(appContext, cardMenu.controller.player.currentChannel.getUri()));
	}
}
