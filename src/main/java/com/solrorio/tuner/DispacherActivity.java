/*
 * Routes an incoming link to an action by its first path segment: playback, browse or premium. The
 * segment picks an ActionSource, whose getType string then selects what to launch: the channel
 * list of the stored input, a single channel URI in a live TV activity, or
 * CtvChannelSetupActivity. Every path that does not throw ends in finish().
 */
package com.solrorio.tuner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import app.playlist.PrefsHelper;
import app.preview.ActionSource;
import app.preview.PlaybackSource;

import tvcontract.ChannelUriHelper;

import com.solrorio.tuner.ui.tvinputsetup.CtvChannelSetupActivity;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.R;
import com.google.android.play.core.assetpacks.BrowseSource;

import java.util.List;

public class DispacherActivity extends Activity {

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Uri data = getIntent().getData();
        data.toString();
        // A URI with no path segments takes no action and falls straight through to the finish()
        // at the end.
        if (data.getPathSegments().isEmpty()) {
            data.toString();
        } else {
            ActionSource actionSource;
            // Each test re-checks emptiness before get(0). A first segment matching none of the
            // three names throws below.
            if (data.getPathSegments().isEmpty() ? false : "playback".equals((String) data.getPathSegments().get(0))) {
                List<String> pathSegments = data.getPathSegments();
                String str = null;
                // The second segment, when present, is the string that case 2 later parses as a
                // URI. For a one-segment path such as /playback the name stays null and nothing is
                // launched.
                if (!(pathSegments.isEmpty() || pathSegments.size() < 2)) {
                    str = pathSegments.get(1);
                }
                actionSource = new PlaybackSource(str);
            } else {
                if (data.getPathSegments().isEmpty() ? false : "browse".equals((String) data.getPathSegments().get(0))) {
                    List<String> pathSegments = data.getPathSegments();
                    if (!(pathSegments.isEmpty() || pathSegments.size() < 2)) {
                        pathSegments.get(1);
                    }
                    // BrowseSource takes no argument, so a browse link carries nothing beyond its
                    // first segment into the action.
                    actionSource = new BrowseSource();
                } else {
                    if (data.getPathSegments().isEmpty() ? false : "premium".equals((String) data.getPathSegments().get(0))) {
                        actionSource = new premium.ConfigSpec();
                    } else {
                        // Reached only for a non-empty path whose first segment is none of
                        // playback, browse or premium. The exception leaves onCreate before
                        // finish() runs.
                        throw new IllegalArgumentException("No action found for uri " + data);
                    }
                }
            }
            String type = actionSource.getType();
            type.getClass();
            // c starts at 65535, which matches no case in the second switch, so an unknown type
            // lands in default. The hashCode test followed by equals maps, for example, "premium"
            // to 1.
            char c = 65535;
            switch (type.hashCode()) {
                case -1380604278:
                    if (type.equals("browse")) {
                        c = 0;
                        break;
                    }
                    break;
                case -318452137:
                    if (type.equals("premium")) {
                        c = 1;
                        break;
                    }
                    break;
                case 1879168539:
                    if (type.equals("playback")) {
                        c = 2;
                        break;
                    }
                    break;
            }
            switch (c) {
                case 0:// from browse action source
                    actionSource.getType();
                    // setData replaces the CONTENT_URI given to the constructor, so the intent
                    // carries only the channels URI of the input whose URI PrefsHelper stored.
                    Intent intent = new Intent("android.intent.action.VIEW", ChannelUriHelper.Channels.CONTENT_URI).setData(ChannelUriHelper.buildChannelsUriForInput(PrefsHelper.getStoredUri()));
                    // The first TvUtils check that passes sets an explicit target activity. If
                    // neither passes, the intent stays implicit and the system resolves it.
                    if (TvUtils.isGalmetixTvInstalled(this))
                        intent.setClassName("com.solrorio.tv", "com.solrorio.tv.MainActivity");
                    else if (TvUtils.isGoogleTvInstalled(this))
                        intent.setClassName("com.google.android.tv", "com.android.tv.MainActivity");
                    // If no activity accepts the intent, startActivity throws and a short toast is
                    // shown instead of a crash.
                    try {
                        this.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.no_live_channels, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1: // from premium action source
                    actionSource.getType();
                    startActivity(new Intent(this, CtvChannelSetupActivity.class));
                    break;
                case 2: // from playback action source
                    // The cast relies on the playback branch above having built a PlaybackSource.
                    // name holds the second path segment or null.
                    String str2 = ((PlaybackSource) actionSource).name;
                    // With no second segment nothing is launched, but the activity still finishes.
                    if (str2 != null) {
                        Intent intent2 = new Intent("android.intent.action.VIEW", ChannelUriHelper.Channels.CONTENT_URI).setData(Uri.parse(str2));
                        if (TvUtils.isGalmetixTvInstalled(this))
                            intent2.setClassName("com.solrorio.tv", "com.solrorio.tv.MainActivity");
                        else if (TvUtils.isGoogleTvInstalled(this))
                            intent2.setClassName("com.google.android.tv", "com.android.tv.MainActivity");
                        try {
                            this.startActivity(intent2);
                        } catch (Exception e2) {
                            Toast.makeText(this, R.string.no_live_channels, Toast.LENGTH_SHORT).show();
                        }
                    }
                    finish();
                    actionSource.getType();
                    break;
                default:
                    // Reached when getType returns a string other than the three handled names,
                    // leaving c at 65535.
                    throw new IllegalArgumentException("Invalid Action " + actionSource);
            }
        }
        // Closes the dispatcher in the empty-path case and after the browse and premium launches.
        finish();
    }
}
