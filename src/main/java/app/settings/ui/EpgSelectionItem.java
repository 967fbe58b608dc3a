/*
 * Radio option that assigns one EPG id to the channel open in the settings activity. Selecting it
 * rebuilds and persists the channel with that id, builds an AvContent keyed by a hash of stream
 * URL and name, and merges it into the playlist's service. It then returns the id to the caller as
 * the result and closes the activity.
 */
package app.settings.ui;

import android.app.Activity;
import android.content.Intent;



import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import com.solrorio.tuner.model.AvContent;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.tv.settings.OnScreenSettingsActivity;
import com.solrorio.tuner.util.ChannelImporter;
import com.solrorio.tuner.util.ContentMerger;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.solrorio.tuner.util.TunerUtils;

import app.playlist.PrefsHelper;
import com.solrorio.tuner.util.ChannelUtil;
import options.RadioButtonOption;

public final class EpgSelectionItem extends RadioButtonOption {

    public final OnScreenSettingsActivity activity;

    public final int epgId;

    @Override
    public final void onSelected() {
        // The option is checked before the channel test, so it shows as selected even when no
        // channel is loaded and the method returns.
        setChecked(true);
        OnScreenSettingsActivity activity = this.activity;
        ChannelInfo channel = activity.channel;
        if (channel == null) {
            return;
        }
        OnScreenSettingsActivity instance = OnScreenSettingsActivity.instance;
        int epgId = this.epgId;
        String epgIdString = String.valueOf(epgId);
        // The id is passed as a decimal string in the third argument, the position the number and
        // genre items leave null.
        ChannelInfo channelInfo = ChannelImporter.rebuildChannel(instance, channel, epgIdString, null, null);

        OnScreenSettingsActivity keep = OnScreenSettingsActivity.instance;
        String currentUserId = PrefsHelper.getCurrentUserId();
        ChannelUtil.updateChannel(keep, currentUserId, channelInfo);

        String iconUrl = null;
        try {
            Object logoValue = null;
            if (activity.channel.getProviderData() != null && activity.channel.getProviderData()
                    .get("channel_logo") != null) {
                logoValue = activity.channel.getProviderData()
                        .get("channel_logo");
            }
            String logoUrl = null;
            if (logoValue != null) {
                logoUrl = logoValue.toString();
            }
            iconUrl = logoUrl;
        } catch (ChannelModelData.MissingParamException ignored) {
        }

        // If reading the video URL throws, videoUrl stays empty and the empty string goes on to
        // encoding.
        String videoUrl = "";
        try {
            videoUrl = channelInfo.getProviderData()
                    .getVideoUrl();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String streamUrl = videoUrl;
        String prefix = "http://localhost/ch/XCMDX";
        // URLs that already start with the local channel prefix are kept as is; others are run
        // through encodeUrl, and an encoding failure leaves the raw URL.
        boolean alreadyEncoded = videoUrl.startsWith(prefix);
        if (!alreadyEncoded) {
            try {
                String encoded = TunerUtils.encodeUrl(videoUrl);
                streamUrl = encoded;
            } catch (Exception enc) {
                enc.printStackTrace();
            }
        }

        StringBuilder builder = new StringBuilder(streamUrl);
        String displayName = channelInfo.getDisplayName();
        builder.append(displayName);
        String key = builder.toString();
        // The content key is the String hashCode of stream URL plus display name, so the same URL
        // and name always give the same key.
        int keyHash = key.hashCode();

        AvContent content = new AvContent(
                channelInfo.getDisplayName(),
                iconUrl,
                channelInfo.description,
                channelInfo.group,
                streamUrl,
                keyHash,
                this.epgId);

        new IptvServiceLoader(OnScreenSettingsActivity.instance);
        IptvService service = IptvServiceLoader.resolve(channelInfo.playlistId);
        ContentMerger merger = new ContentMerger(OnScreenSettingsActivity.instance, service);
        merger.mergeContent(content);

        Intent data = new Intent();
        // The "epgName" extra holds the int epgId.
        data.putExtra("epgName", epgId);
        // The result is set before finish so the calling activity receives the epgName extra.
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }


    public EpgSelectionItem(OnScreenSettingsActivity activity, String text, String description, int epgId) {
        super(text, description);
        this.activity = activity;
        this.epgId = epgId;
    }
}
