/*
 * Warms the image cache for the menu's channel items. prefetch posts a delayed message to a
 * handler on the main looper. The handler walks the presenter's channel items and fetches each
 * valid channel's image and its current program's poster art at the card image size. Setting
 * cancelled stops further prefetches and ends a pass that is already running.
 */
package app.menu.rows;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.R;
import com.solrorio.tv.data.Channel;
import com.solrorio.tv.data.Program;
import com.solrorio.tv.data.ProgramDataManager;
import com.solrorio.tv.menu.MenuPresenter;

import app.core.WeakHandler;

import java.util.List;

/** Prefetches images for the menu's channels and their current programs. */
public final class PosterPrefetcher {

  public final PrefetchHandler handler = new PrefetchHandler(this);

  public final ProgramDataManager programDataManager;
  public final MenuPresenter menuModel;
  public final int imageWidth;
  public final int imageHeight;
  public final Context context;
  /**
   * Once true, prefetch returns without scheduling, and the handler loop breaks at its next item.
   */
  public boolean cancelled;

  public PosterPrefetcher(MainActivity activity, ProgramDataManager programDataManager, MenuPresenter menuModel) {
    this.programDataManager = programDataManager;
    this.menuModel = menuModel;
    this.imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.card_image_layout_width);
    this.imageHeight = activity.getResources().getDimensionPixelSize(R.dimen.card_image_layout_height);
    this.context = activity.getApplicationContext();
  }

  /** Delay before the prefetch task runs. */
  private static final int PREFETCH_DELAY_MILLIS = 500;

  /** Handler message to kick off the prefetch task. */
  private static final int PREFETCH_MESSAGE = 1000;

  /** Fetches all poster art in the current live channel list. */
  public void prefetch() {
    androidx.activity.z.q(
        !cancelled, "PosterPrefetcher", "Prefetch called after cancel was called.");
    if (cancelled) {
      return;
    }
    // Removing the pending message first debounces bursts: calls at 0, 200 and 400 ms lead to a
    // single pass at 900 ms.
    handler.removeMessages(PREFETCH_MESSAGE);
    handler.sendMessageDelayed(handler.obtainMessage(PREFETCH_MESSAGE), PREFETCH_DELAY_MILLIS);
  }

  public static final class PrefetchHandler extends WeakHandler<PosterPrefetcher> {
    public PrefetchHandler(PosterPrefetcher parent) {
      super(Looper.getMainLooper(), parent);
    }

    @Override
    public void handleMessage(Message msg, PosterPrefetcher parent) {
      // Only the prefetch message is handled; any other what value is ignored.
      if (msg.what != PREFETCH_MESSAGE) {
        return;
      }
      List<ChannelsRowItem> virtualAdapter = parent.menuModel.channelItems;
      // A null channel item list means no pass is made.
      if (virtualAdapter != null) {
        for(ChannelsRowItem row : virtualAdapter) {
          if (parent.cancelled) {
            break;
          }
          Channel channel = row.channel;
          // Invalid channels are skipped, and a channel without a current program gets only its
          // own image prefetched.
          if (!Channel.isValid(channel)) {
            continue;
          }
          Context c = parent.context;
          int imgWidth = parent.imageWidth;
          int imgHeight = parent.imageHeight;
          channel.prefetchImage(c, 1, imgWidth, imgHeight);
          Program p = parent.programDataManager.getCurrentProgram(channel.getId());
          if (p != null) {
            p.prefetchPosterArt(c, imgWidth, imgHeight);
          }
        }
      }
    }
  }
}
