/*
 * Acts on the tile menu opened by MainKeyListener. Channels opens a dialog listing All Channels
 * followed by every group name from MultiviewActivity.channels, which ChannelGroupClickListener
 * handles. Full Screen acts only on a tile whose startedFlags entry is 1: it hides the other tiles
 * and pauses their players, then marks the tile with 2, the state that MainKeyListener's Back key
 * undoes.
 */
package multiview;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solrorio.tuner.multiview.MultiviewActivity;
import com.solrorio.tv.R;

import java.util.ArrayList;

public final class MenuItemClickListener
    implements android.widget.AdapterView.OnItemClickListener
{
    public final MultiviewActivity activity;
    public final Dialog dialog;
    public final ArrayList items;
    /**
     * Tile index captured when the menu was opened.
     */
    public final int position;

    public MenuItemClickListener(MultiviewActivity multiviewActivity, Dialog dialog1, ArrayList arraylist, int i)
    {
        activity = multiviewActivity;
        dialog = dialog1;
        items = arraylist;
        position = i;
    }

    public final void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        // The menu closes before either action runs.
        dialog.cancel();
        dialog.dismiss();
        (new StringBuilder()).append(items.get(i));
        if (((String)items.get(i)).equals("Channels"))
        {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
            int k = R.layout.multiview_main_menu_dialog;
            view = inflater.inflate(k, null, false);
            Dialog dialog1 = new Dialog(activity, R.style.Theme_CustomDialog);
            dialog1.setContentView(view);
            ListView listView = (ListView)view.findViewById(R.id.ID_MENU);
            // Row 0 is All Channels and row j+1 is entry j of MultiviewActivity.channels;
            // ChannelGroupClickListener reads the chosen name from this same list by position.
            ArrayList names = new ArrayList();
            names.add("All Channels");
            if (activity.category != null && !activity.category.equals("Favorites") && activity.category.equals("All Channels"));
            for (int j = 0; j < MultiviewActivity.channels.size(); j++)
            {
                names.add(((ChannelEntry)MultiviewActivity.channels.get(j)).name);
            }

            listView.setAdapter(new MenuAdapter(activity, names));
            listView.setSelection(0);
            listView.setOnItemClickListener(new ChannelGroupClickListener(activity, names, dialog1));
            dialog1.show();
        } else
        if (((String)items.get(i)).equals("Full Screen") && activity.startedFlags[position] == 1)
        {
            // Tiles 0 and 1 hide parentLayouts[1] and each other, and tiles 2 and 3 hide
            // parentLayouts[0] and each other; position 2, for example, hides parentLayouts[0] and
            // tile 3.
            switch (position)
            {
            case 1:
                activity.parentLayouts[1].setVisibility(8);
                activity.playerLayouts[0].setVisibility(8);
                activity.playerContainers[0].setVisibility(8);
                break;

            case 2:
                activity.parentLayouts[0].setVisibility(8);
                activity.playerLayouts[3].setVisibility(8);
                activity.playerContainers[3].setVisibility(8);
                break;

            case 3:
                activity.parentLayouts[0].setVisibility(8);
                activity.playerLayouts[2].setVisibility(8);
                activity.playerContainers[2].setVisibility(8);
                break;

            case 0:
                activity.parentLayouts[1].setVisibility(8);
                activity.playerLayouts[1].setVisibility(8);
                activity.playerContainers[1].setVisibility(8);
                break;
            }
            for (i = 0; i < 4;)
            {
                String.valueOf(position);
                // Every other tile's player view is hidden too, leaving only the chosen tile's
                // view.
                if (i != position && activity.playerViews[i] != null)
                {
                    activity.playerViews[i].setVisibility(8);
                    String.valueOf(i);
                }
                i++;
            }

            // Other tiles with a player get setPlayWhenReady(false) and prepare(). Back calls setPlayWhenReady(true) on them.
            for (i = 0; i < 4; i++)
            {
                if (activity.tileIndex != i && activity.players[i] != null)
                {
                    activity.players[i].setPlayWhenReady(false);
                    activity.players[i].prepare();
                }
            }

            // The selected tile's border gives way to a transparent background, and flag 2 makes
            // MainKeyListener treat Back as leaving full screen.
            activity.playerLayouts[activity.tileIndex].setBackgroundResource(R.color.trans);
            activity.startedFlags[position] = 2;
            return;
        }
    }
}
