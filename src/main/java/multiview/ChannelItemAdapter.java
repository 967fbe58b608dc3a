/*
 * Adapter for the channel picker: each row shows a channel's logo and its number and name, taken
 * from a ChannelInfo list supplied by the caller. Rows are recycled through a ViewHolder kept in
 * the view's tag, so inflation and view lookups happen only for new rows.
 */
package multiview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.solrorio.tuner.multiview.MultiviewActivity;
import com.solrorio.tuner.util.TunerUtils;
import com.solrorio.tv.R;

import java.util.ArrayList;

public final class ChannelItemAdapter extends BaseAdapter
{
    public final Activity activity;
    public final ArrayList<ChannelInfo> channels;
    /**
     * Tag passed to TunerUtils.loadImage with every logo request from this adapter.
     */
    public final String imageTag;

    public ChannelItemAdapter(MultiviewActivity multiviewActivity, ArrayList arraylist)
    {
        activity = multiviewActivity;
        channels = arraylist;
        imageTag = "MULTI_CHANNEL";
    }

    public final int getCount()
    {
        return channels.size();
    }

    /**
     * getItem returns null and getItemId returns 0, so click listeners read the backing list by
     * position instead.
     */
    public final Object getItem(int i)
    {
        return null;
    }

    public final long getItemId(int i)
    {
        return 0L;
    }

    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        Object obj;
        // A recycled view already carries its ViewHolder as tag; only a fresh view is inflated and
        // given one.
        if (view == null)
        {
            ViewHolder viewholder = new ViewHolder();
            view = activity.getLayoutInflater().inflate(R.layout.multiview_channel_item_layout, null);
            viewholder.name = (TextView)view.findViewById(R.id.ID_CHANNEL_NAME);
            viewholder.logo = (ImageView)view.findViewById(R.id.ID_CHANNEL_THUMBNAIL);
            view.setTag(viewholder);
        }
        ViewHolder holder = (ViewHolder)view.getTag();
        obj = (ChannelInfo)channels.get(i);
        try
        {
            // Without provider data or its channel_logo key the default thumbnail is used. If
            // anything here throws, the trace is printed and a recycled row keeps the image it
            // last showed.
            if (((ChannelInfo) (obj)).getProviderData() != null && ((ChannelInfo) (obj)).getProviderData().has("channel_logo"))
            {
                TunerUtils.loadImage(holder.logo, ((ChannelInfo) (obj)).getProviderData().get("channel_logo").toString(), imageTag);
            } else
            {
                holder.logo.setImageResource(R.drawable.tv_thumbnail_default);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        // The label is the display number, a space and the display name, so number 5 and name News
        // give "5 News"; a null or empty name clears the label even when a number exists.
        if (((ChannelInfo) (obj)).getDisplayName() != null && !((ChannelInfo) (obj)).getDisplayName().isEmpty()) {
            holder.name.setText((new StringBuilder()).append(((ChannelInfo) (obj)).displayNumber).append(" ").append(((ChannelInfo) (obj)).getDisplayName()).toString());
        }
        else {
            holder.name.setText("");
        }
        return view;
    }


    /**
     * Holds the two looked-up child views of a row so getView can skip findViewById on recycled
     * rows.
     */
    public static final class ViewHolder
    {

        public ImageView logo;
        public TextView name;
    }

}
