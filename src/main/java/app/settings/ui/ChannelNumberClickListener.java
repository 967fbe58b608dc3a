/*
 * Saves a new channel number picked in the on-screen number dialog. A click first requires a
 * premium user, then echoes the value to the label and, if a channel is loaded, rewrites its
 * number, persists the rebuilt channel for the current user, and merges a matching AvContent into
 * the channel's playlist service. The activity's channelNumberText and status fields are written
 * here and then read back, so this listener and the activity share that state.
 */
package app.settings.ui;

import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import com.solrorio.tuner.model.AvContent;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.tv.settings.OnScreenChNActivity;
import com.solrorio.tuner.util.ChannelImporter;
import com.solrorio.tuner.util.ChannelUtil;
import com.solrorio.tuner.util.ContentMerger;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.solrorio.tv.R;

import app.playlist.PrefsHelper;

public final class ChannelNumberClickListener implements View.OnClickListener {

    public final OnScreenChNActivity activity;

    public final TextView valueView;

    public final NumberPicker picker;

    public ChannelNumberClickListener(OnScreenChNActivity activity, TextView valueView, NumberPicker picker) {
        this.activity = activity;
        this.valueView = valueView;
        this.picker = picker;
    }

    @Override
    public final void onClick(View view) {
        OnScreenChNActivity activity = this.activity;
        // Non-premium users get a notice toast and nothing is changed, not even the label.
        if (!PrefsHelper.isPremiumUser(activity)) {
            String featureMessage = OnScreenChNActivity.instance.getResources().getString(R.string.billing_premium_feature);
            String title = OnScreenChNActivity.instance.getResources().getString(R.string.notice);
            activity.helper.showToast(featureMessage, title);
            return;
        }
        String buildPrefix = "Number Changed to : ";
        String buildResult = buildPrefix + picker.getValue();
        // The label is updated before the channel check, so it shows the new number even when no
        // channel is loaded and nothing is saved.
        valueView.setText(buildResult);

        if (activity.channel != null) {
            String displayStatus;
            // A display number starting with 0- keeps that prefix: 0-7 with picker 12 becomes 0-12
            // and status yes, while 7 becomes 12 and status no.
            if (activity.channel.displayNumber.startsWith("0-")) {
                activity.channelNumberText = "0-" + picker.getValue();
                displayStatus = "yes";
            } else {
                activity.channelNumberText = String.valueOf(picker.getValue());
                displayStatus = "no";
            }
            activity.status = displayStatus;
        } else {
            return;
        }

        OnScreenChNActivity instance = OnScreenChNActivity.instance;
        ChannelInfo channel = activity.channel;
        // Only the channel-number argument is supplied to the rebuild; the two other optional
        // arguments are passed as null.
        ChannelInfo channelInfo = ChannelImporter.rebuildChannel(
                instance,
                channel,
                null,
                activity.channelNumberText,
                null);

        OnScreenChNActivity context = OnScreenChNActivity.instance;
        String currentUserId = PrefsHelper.getCurrentUserId();
        ChannelUtil.updateChannel(context, currentUserId, channelInfo);

        // iconUrl stays null when provider data lacks channel_logo or reading it throws
        // MissingParamException.
        String iconUrl = null;
        try {
            Object logoValue = null;
            if (activity.channel.getProviderData() != null && activity.channel.getProviderData()
                    .get("channel_logo") != null) {
                logoValue = activity.channel.getProviderData()
                        .get("channel_logo");
            }

            String logoUrl;
            if (logoValue == null) {
                logoUrl = iconUrl;
            } else {
                logoUrl = logoValue.toString();
            }
            iconUrl = logoUrl;
        } catch (ChannelModelData.MissingParamException missing) {

        }

        // epgId stays 0 when epg_id is absent or fails to parse; the parse error is only printed.
        int epgId = 0;
        try {
            if (activity.channel.getProviderData() != null && activity.channel.getProviderData()
                    .get("epg_id") != null) {
                int parsed = Integer.parseInt(activity.channel.getProviderData()
                        .get("epg_id")
                        .toString());
                epgId = parsed;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The AvContent carries both the new number text and the activity's channelNumber as a
            // string, plus the status flag set above; any failure while building or merging is
            // printed and skipped.
            AvContent avContent = new AvContent(
                    channelInfo.getDisplayName(),
                    iconUrl,
                    channelInfo.description,
                    channelInfo.group,
                    channelInfo.getProviderData()
                            .getVideoUrl(),
                    epgId, activity.channelNumberText, activity.channelNumber + "", activity.status);
            // A loader is constructed with the activity before the static resolve call looks up
            // the service for the channel's playlistId.
            new IptvServiceLoader(OnScreenChNActivity.instance);
            IptvService service = IptvServiceLoader.resolve(channelInfo.playlistId);
            ContentMerger merger = new ContentMerger(OnScreenChNActivity.instance, service);
            merger.mergeContent(avContent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
