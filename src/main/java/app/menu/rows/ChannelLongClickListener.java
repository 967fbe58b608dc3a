/*
 * On long click, shows a one-item dialog whose item deletes the channel from the recent channels
 * list. The deletion rewrites the comma-separated id string under "recent_channels" in shared
 * preferences without this channel. It then reloads that string through
 * MainActivity.loadRecentChannelIds and rebuilds the activity's recentChannelIds deque from it.
 * The dialog gets a fixed window size and offset after it is shown.
 */
package app.menu.rows;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.R;

import java.util.ArrayDeque;
import java.util.ArrayList;

import com.solrorio.tv.data.Channel;

/** A listener for long clicks to delete channels from the recent list. */
public final class ChannelLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final Channel channel;
    public android.app.AlertDialog _alert_dialog;

    /** Constructor. */
    public ChannelLongClickListener(MainActivity activity, ChannelsRowItem item) {
        this.activity = activity;
        this.channel = item.channel;
    }

    @Override
    public boolean onLongClick(View v) {
        // onClick matches the item texts against string resources, so menu_title serves both as
        // the list shown and as the lookup by position.
        final ArrayList<String> menu_title = new ArrayList<String>();
        menu_title.add("" + activity.getString(R.string.delete));

        String[] menuItemArray = new String[menu_title.size()];
        for(int i=0;i<menu_title.size();i++) {
            menuItemArray[i] = menu_title.get(i);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(menuItemArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int selectedPosition) {
                String selectedItemText = menu_title.get(selectedPosition);

                if (selectedItemText.equals(activity.getString(R.string.cancel))) {
                    return;
                }
                else if (selectedItemText.equals(activity.getString(R.string.delete))) {
                    MainActivity mainActivity = activity;
                    long changeId = channel.getId();

                    ArrayDeque<Long> recentActivity = activity.recentChannelIds;
                    // An id that is not in the recent list leaves both the preferences and the
                    // deque untouched.
                    if (recentActivity.contains(changeId)) {
                        // Ids are stored as decimal strings in the deque's order, and 15 is only
                        // the initial capacity.
                        ArrayList<String> delSet = new ArrayList<String>(15);
                        delSet.clear();
                        for (Long id :
                                recentActivity) {

                            if (!id.equals(changeId))
                            {
                                // For example, recent [3, 7, 9] with 7 deleted stores "3,9".
                                delSet.add(id+"");
                            }

                        }

                        SharedPreferences recentChannels = mainActivity.getSharedPreferences("sharePreferencesFeatures", Context.MODE_PRIVATE);
                        recentChannels.edit().remove("recent_channels");
                        // apply() writes to disk asynchronously, but the in-memory preferences
                        // hold the new value at once, so the reload below sees it.
                        recentChannels.edit().putString("recent_channels", TextUtils.join(",", delSet)).apply();
                        try {
                            ArrayDeque<Long> updateIds = mainActivity.loadRecentChannelIds();

                            // The clear comes after the reload, so if loading throws, the deque
                            // keeps its old contents, including the deleted id.
                            recentActivity.clear();
                            for (Long id :
                                    updateIds
                            ) {
                                // Duplicates are skipped and the first occurrence keeps its place;
                                // for example, a loaded [3, 9, 3] becomes [3, 9].
                                if (!recentActivity.contains(id)) {
                                    recentActivity.add(id);
                                }
                            }

                        } catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                }
            }
        });

        _alert_dialog = builder.create();
        _alert_dialog.show();
        WindowManager.LayoutParams WMLP = new WindowManager.LayoutParams();

        // The attributes are taken from the window of a separately built dialog and copied, and
        // only size and position are then overridden.
        WindowManager.LayoutParams wmlp = builder.create().getWindow().getAttributes();

        WMLP.copyFrom(wmlp);


        // These values are in pixels; x and y are offsets relative to the window's gravity.
        WMLP.width = 300;
        WMLP.height = 200;
        WMLP.x = 0;
        WMLP.y = 100;


        _alert_dialog.getWindow().setAttributes(WMLP);

        // Returning false reports the long click as not consumed.
        return false;
    }
}
