/*
 * Handles remote keys for the four-tile multiview screen and acts only on events that are not
 * key-down. Arrows move the selection among tiles 0 to 3 with modular arithmetic, and Enter or
 * centre opens a per-tile menu. Back either leaves full screen or releases the players and closes
 * the activity. A selected tile whose startedFlags entry is 2 is in full screen, the state set by
 * MenuItemClickListener; in that state arrows are not consumed and Enter does nothing.
 */
package multiview;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.solrorio.tuner.multiview.MultiviewActivity;
import com.solrorio.tv.R;

import java.util.ArrayList;

public final class MainKeyListener
    implements android.view.View.OnKeyListener
{

    public final MultiviewActivity activity;

    public MainKeyListener(MultiviewActivity multiviewActivity)
    {
        activity = multiviewActivity;
    }

    public final boolean onKey(View view, int i, KeyEvent keyevent)
    {
        int j = keyevent.getKeyCode();
        // Key-down events are consumed at once, so every case below runs only on the key-up (or
        // another non-down) event and a press acts once.
        if (keyevent.getAction() == 0)
        {
            return true;
        }
        switch (j)
        {
        default:
            return true;

        case 4: // KEYCODE_BACK
            if (keyevent.getAction() != 1)
            {
                return true;
            }
            // Flag 2 on the selected tile means full screen, so Back restores the grid instead of
            // exiting.
            if (activity.startedFlags[activity.tileIndex] == 2)
            {
                activity.parentLayouts[0].setVisibility(View.VISIBLE);
                activity.parentLayouts[1].setVisibility(View.VISIBLE);
                // All four tiles are shown again, and any tile still marked 2 returns to 1 with
                // the selected border, so Full Screen accepts it again.
                int j1 = 0;
                while (j1 < 4) 
                {
                    activity.playerLayouts[j1].setVisibility(View.VISIBLE);
                    activity.playerContainers[j1].setVisibility(View.VISIBLE);
                    if (activity.playerViews[j1] != null)
                    {
                        activity.playerViews[j1].setVisibility(View.VISIBLE);
                    }
                    if (activity.startedFlags[j1] == 2)
                    {
                        activity.startedFlags[j1] = 1;
                        activity.playerLayouts[j1].setBackgroundResource(R.drawable.linear_border_sel);
                    }
                    j1++;
                }
                // Every other tile with a player gets setPlayWhenReady(true) and prepare(), the reverse of the setPlayWhenReady(false)
                // call made when entering full screen.
                for (int k = 0; k < 4; k++)
                {
                    if (activity.tileIndex != k && activity.players[k] != null)
                    {
                        activity.players[k].setPlayWhenReady(true);
                        activity.players[k].prepare();
                    }
                }

            } else
            {
                // Outside full screen, Back releases the players before finishing the activity.
                activity.releasePlayers();
                activity.finish();
                return true;
            }
            break;

        case 82: // KEYCODE_MENU
            // Menu is consumed with no action.
            return true;

        case 66: // KEYCODE_ENTER
        case 23: // KEYCODE_DPAD_CENTER
            if (activity.startedFlags[activity.tileIndex] != 2)
            {
                // The current tile is captured as position, so the menu's Full Screen choice
                // applies to the tile selected when the menu opened.
                final int position = activity.tileIndex;
                Object obj = (LayoutInflater)activity.getSystemService("layout_inflater");
                int l = R.layout.multiview_main_menu_dialog;
                view = ((LayoutInflater) (obj)).inflate(l, null, false);
                obj = new Dialog(activity, R.style.Theme_CustomDialog);
                ((Dialog) (obj)).setContentView(view);
                ListView listView = (ListView)view.findViewById(R.id.ID_MENU);
                // MenuItemClickListener compares the chosen row's string with these exact labels.
                final ArrayList items = new ArrayList();
                items.add("Channels");
                items.add("Full Screen");
                listView.setAdapter(new MenuAdapter(activity, items));
                listView.setSelection(0);
                listView.setOnItemClickListener(new MenuItemClickListener(activity, ((Dialog) (obj)), items, position));
                ((Dialog) (obj)).show();
            }
            return true;

        case 21: // KEYCODE_DPAD_LEFT
            if (keyevent.getAction() == 1)
            {
                if (activity.startedFlags[activity.tileIndex] == 2)
                {
                    // In full screen the arrow is not consumed (false), so it passes on to other
                    // handling and the selection does not move.
                    return false;
                }
                // deselectTile runs while tileIndex still holds the old tile, and selectTile once
                // it holds the new one.
                activity.deselectTile();
                // Adding 3 then taking mod 4 steps back one with wrap-around: tile 0 goes to 3,
                // tile 2 to 1.
                activity.tileIndex = activity.tileIndex + 3;
                activity.tileIndex = activity.tileIndex % 4;
                activity.selectTile();
                return true;
            } else
            {
                return true;
            }

        case 19: // KEYCODE_DPAD_UP
            if (keyevent.getAction() == 1)
            {
                if (activity.startedFlags[activity.tileIndex] == 2)
                {
                    return false;
                }
                activity.deselectTile();
                // Up adds 2 mod 4, swapping 0 with 2 and 1 with 3; Down does the same, so both
                // keys toggle within the same pair.
                activity.tileIndex = activity.tileIndex + 2;
                activity.tileIndex = activity.tileIndex % 4;
                activity.selectTile();
                return true;
            } else
            {
                return true;
            }

        case 22: // KEYCODE_DPAD_RIGHT
            if (keyevent.getAction() == 1)
            {
                if (activity.startedFlags[activity.tileIndex] == 2)
                {
                    return false;
                }
                activity.deselectTile();
                // Right steps forward one with wrap-around: tile 3 goes to 0.
                activity.tileIndex = activity.tileIndex + 1;
                activity.tileIndex = activity.tileIndex % 4;
                activity.selectTile();
                return true;
            } else
            {
                return true;
            }

        case 20: // KEYCODE_DPAD_DOWN
            if (keyevent.getAction() == 1)
            {
                if (activity.startedFlags[activity.tileIndex] == 2)
                {
                    return false;
                }
                activity.deselectTile();
                activity.tileIndex = activity.tileIndex + 2;
                activity.tileIndex = activity.tileIndex % 4;
                activity.selectTile();
                return true;
            } else
            {
                return true;
            }
        }
        return true;
    }
}
