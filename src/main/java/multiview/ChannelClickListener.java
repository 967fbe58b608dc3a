/*
 * Handles a tap in the channel picker for the current multiview tile. The picker closes, then the
 * chosen channel's stream URL is stored for that tile, the tile's placeholder image is hidden and
 * its player is started. If the tile needs premium and the user lacks it, a notice toast appears
 * instead.
 */
package multiview;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import app.playlist.PrefsHelper;
import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.solrorio.tuner.multiview.MultiviewActivity;
import com.solrorio.tuner.util.ToastHelper;
import com.solrorio.tv.R;

import java.util.ArrayList;

public final class ChannelClickListener
    implements android.widget.AdapterView.OnItemClickListener
{
    public final MultiviewActivity activity;
    /**
     * The picker dialog that owns the tapped list; it is closed on every tap.
     */
    public final Dialog dialog;

    public ChannelClickListener(MultiviewActivity multiviewActivity, Dialog dialog1)
    {
        activity = multiviewActivity;
        dialog = dialog1;
    }

    public final void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        // The dialog closes before the premium check, so it is gone even when only the toast is
        // shown.
        dialog.dismiss();
        // Only the first tile is free; the others need premium
        if (activity.tileIndex <= 0 || PrefsHelper.isPremium(activity))
        {
            ArrayList<ChannelInfo> pending = activity.pendingItems;
            // Position i indexes activity.pendingItems because ChannelGroupClickListener builds
            // this picker's list over that same list; urls is indexed by tile, so tile 2 writes
            // urls[2].
            ChannelInfo channel = (ChannelInfo)pending.get(i);
            activity.urls[activity.tileIndex] = ((ChannelInfo)pending.get(i)).getProviderData().getStreamUrl();
            // Only the placeholder of the selected tile, 0 to 3, is hidden; a tileIndex outside
            // that range hides none.
            if (activity.tileIndex == 0)
            {
                activity.playerImage1.setVisibility(8);
            }
            if (activity.tileIndex == 1)
            {
                activity.playerImage2.setVisibility(8);
            }
            if (activity.tileIndex == 2)
            {
                activity.playerImage3.setVisibility(View.GONE);
            }
            if (activity.tileIndex == 3)
            {
                activity.playerImage4.setVisibility(8);
            }
            // The URL is written before startPlayer is called for the same tile.
            activity.startPlayer(activity.tileIndex);
            return;
        } else
        {
            (new ToastHelper(activity)).showToast(activity.getResources().getString(R.string.billing_premium_feature), activity.getResources().getString(R.string.notice));
            return;
        }
    }
}
