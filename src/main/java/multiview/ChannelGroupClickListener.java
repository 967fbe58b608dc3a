/*
 * Turns a chosen channel group into a filtered channel list and opens a second dialog to pick a
 * channel from it. The group name is first mapped to a category value stored on the activity. Then
 * activity.items is filtered into activity.pendingItems, which a ChannelItemAdapter shows and a
 * ChannelClickListener reads by position. The group dialog is dismissed afterwards in every
 * branch, and while channels are not loaded a toast asks the user to retry instead of opening the
 * picker.
 */
package multiview;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.solrorio.tuner.multiview.MultiviewActivity;
import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class ChannelGroupClickListener
    implements android.widget.AdapterView.OnItemClickListener
{
    public final MultiviewActivity activity;
    /**
     * Group names in row order of the group dialog, so row i maps to list.get(i).
     */
    public final ArrayList list;
    public final Dialog dialog;

    public ChannelGroupClickListener(MultiviewActivity multiviewActivity, ArrayList arraylist, Dialog dialog1)
    {
        activity = multiviewActivity;
        list = arraylist;
        dialog = dialog1;
    }

    public final void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        String s;
label0:
        {
            // Favorites and All Channels are kept as literal category values; any other name is
            // looked up in MultiviewActivity.channels.
            if (!((String)list.get(i)).equals("Favorites"))
            {
                if (!((String)list.get(i)).equals("All Channels"))
                {
                    final Object channels = MultiviewActivity.channels.iterator();
                    ChannelEntry channelCategory;
                    do
                    {
                        if (!((Iterator) (channels)).hasNext())
                        {
                            // When no entry matches the name, the category becomes an empty
                            // string.
                            s = "";
                            break label0;
                        }
                        channelCategory = (ChannelEntry)((Iterator) (channels)).next();
                    } while (!channelCategory.name.equalsIgnoreCase((String)list.get(i)));
                    s = channelCategory.url;
                    break label0;
                }
                s = "All Channels";
            } else
            {
                s = "Favorites";
            }
        }
        activity.category = s;
        // pendingItems is cleared before refilling so an earlier group's channels never linger in
        // the list the picker reads.
        activity.pendingItems.clear();
        if (activity.items != null && activity.items.size() > 0)
        {
            for (Iterator iterator = activity.items.iterator(); iterator.hasNext();)
            {
                ChannelInfo channelinfo1 = (ChannelInfo)iterator.next();
                // Favorites keeps channels whose hashCode is in MultiviewActivity.channelNames.
                // Other categories keep channels whose group equals the category ignoring case,
                // e.g. group "Sports" passes for category "sports", and All Channels keeps every
                // channel.
                if (activity.category.equals("Favorites"))
                {
                    if (!MultiviewActivity.channelNames.contains(Integer.valueOf(channelinfo1.hashCode())))
                    {
                        continue;
                    }
                } else
                {
                    String categoryId = channelinfo1.group;
                    // A channel with a null group passes only under All Channels.
                    if ((categoryId == null || !categoryId.equalsIgnoreCase(activity.category)) && !activity.category.equals("All Channels"))
                    {
                        continue;
                    }
                }
                activity.pendingItems.add(channelinfo1);
            }

            if (activity.pendingItems.size() >= 0)
            {
                LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
                int k = R.layout.multiview_select_channel_dialog;
                view = inflater.inflate(k, null, false);
                // A new picker dialog is built on each selection and handed to its
                // ChannelClickListener so the listener can close it after a pick.
                Dialog channelDialog = new Dialog(activity, R.style.Theme_CustomDialog);
                channelDialog.setContentView(view);
                ListView listView = (ListView)view.findViewById(R.id.ID_LIST_VIEW_CHANNEL);
                Object obj = new ChannelItemAdapter(activity, activity.pendingItems);
                listView.setAdapter(((android.widget.ListAdapter) (obj)));
                listView.setOnItemClickListener(new ChannelClickListener(activity, channelDialog));
                channelDialog.show();
            }
        } else
        {
            // Reached when activity.items is null or empty; activity.items is filled by
            // ChannelLoader, and a long toast asks the user to retry.
            Toast.makeText(activity.getApplicationContext(), "Loading Channels... \nPlease try again in a few seconds...", 1).show();
        }
        // The group dialog closes whichever branch ran.
        dialog.dismiss();
    }
}
