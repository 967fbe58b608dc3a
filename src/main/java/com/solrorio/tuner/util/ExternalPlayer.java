/*
 * Opens a movie's video URL in an external player chosen from a fixed list of player activities.
 * launch asks the package manager which listed components are installed and branches on how many
 * it finds. With none, it shows a dialog asking the user to install a player. With exactly one, it
 * starts that player directly. With two or more, it builds a chooser dialog whose item clicks go
 * to PlayerChooserListener along with the prepared intent and the installed list.
 */
package com.solrorio.tuner.util;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.solrorio.tuner.vod.model.Movie;
import com.solrorio.tv.R;

import java.util.ArrayList;

public final class ExternalPlayer {
    private static final ComponentName VLC_COMPONENT = new ComponentName("org.videolan.vlc",
            "org.videolan.vlc.gui.video.VideoPlayerActivity");
    private static final ComponentName MX_COMPONENT = new ComponentName("com.mxtech.videoplayer.ad",
            "com.mxtech.videoplayer.ad.ActivityScreen");
    private static final ComponentName MX_PRO_COMPONENT = new ComponentName("com.mxtech.videoplayer.pro",
            "com.mxtech.videoplayer.pro.ActivityScreen");

    /**
     * launch keeps installed players in this order, so this array sets the order of entries in the
     * chooser dialog.
     */
    public static final ComponentName[] players = new ComponentName[]{
            VLC_COMPONENT,
            MX_COMPONENT,
            MX_PRO_COMPONENT
    };

    public static void launch(FragmentActivity activity, Movie movie) {
        ArrayList<ComponentName> vPlayers = new ArrayList<>();
        PackageManager packageManager = activity.getPackageManager();
        for (ComponentName c : players) {
            try {
                // getActivityInfo throws NameNotFoundException for a component that is not
                // installed, so only components that resolve reach vPlayers.
                packageManager.getActivityInfo(c, 0);
                vPlayers.add(c);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        Intent playerIntent = new Intent(Intent.ACTION_VIEW);
        playerIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        playerIntent.setDataAndType(Uri.parse(movie.getVideoUrl()), "video/*");
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        AlertDialog.Builder dialogAfterLoader;
        if (vPlayers.isEmpty()) {
            dialogAfterLoader = dialogBuilder
                    .setTitle(activity.getString(R.string.extplayer_install_ext_player_title))
                    .setMessage(activity.getString(R.string.extplayer_install_ext_player_desc));
        } else if (vPlayers.size() == 1) {
            //just open the only external player
            playerIntent.putExtra("title", movie.getTitle());
            // Naming the component makes the intent explicit, so that player is started rather
            // than any other handler for the URL.
            playerIntent.setComponent(vPlayers.get(0));
            activity.startActivity(playerIntent);
            return;
        } else {
            String[] available = new String[vPlayers.size()];
            for (int i = 0; i < vPlayers.size(); i++) {
                ComponentName c = vPlayers.get(i);
                try {
                    PackageManager pm = activity.getPackageManager();
                    ApplicationInfo ai = pm.getApplicationInfo(c.getPackageName(), 0);
                    available[i] = pm.getApplicationLabel(ai).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    // If the label lookup fails, the package name is shown instead, so every
                    // chooser entry has text.
                    available[i] = c.getPackageName();
                }
            }
            dialogAfterLoader = dialogBuilder
                    .setTitle(activity.getString(R.string.extplayer_selection_title))
                    .setItems(available, new PlayerChooserListener(playerIntent, movie, vPlayers, activity));
        }
        // Only the no-player and multi-player branches reach this point, because the single-player
        // branch returns after starting the activity.
        dialogAfterLoader.show();
    }
}
