/*
 * Click listener that acts by kind: kind 1 renumbers the current channel from a
 * ChannelNumberDialog, other non-zero kinds tune to the channel in the clicked view's tag, and
 * kind 0 does nothing. Renumbering needs premium status and a non-empty lastNumber. It rebuilds
 * and saves the channel with the new pinValue, then builds an AvContent from it and merges that
 * into the service found for its playlist. Failures are printed and swallowed.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;


import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import com.solrorio.tuner.model.AvContent;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.tv.settings.PlaybackQuickSettingsActivity;
import com.solrorio.tuner.util.ChannelImporter;
import com.solrorio.tuner.util.ChannelUtil;
import com.solrorio.tuner.util.ContentMerger;
import com.solrorio.tuner.util.IptvServiceLoader;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.R;
import com.solrorio.tv.menu.MenuPresenter;

import app.playlist.PrefsHelper;

import com.solrorio.tv.data.Channel;

import options.ChannelNumberDialog;

public final class TunerClickHandler implements View.OnClickListener {
  public final int kind;
  public final Object target;

  public TunerClickHandler(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onClick(View v) {
    switch (kind) {
      case 0:
        // Kind 0 was media3 PlayerControlView's settings-popup click, merged here by R8; the real
        // media3 carries it (first-commit text in TunerClickHandlerLibraryLambdas).
        break;
      case 1: {
        ChannelNumberDialog dialog = (ChannelNumberDialog) target;
        // Non-premium users only get a notice toast, and the dialog is still dismissed below.
        if (!PrefsHelper.isPremium(dialog.getActivity())) {
          dialog.prefs.showToast(
              dialog.getActivity().getResources().getString(R.string.billing_premium_feature),
              dialog.getActivity().getResources().getString(R.string.notice));
        } else if (!TextUtils.isEmpty(ChannelNumberDialog.lastNumber)) {
          try {
            dialog.channel = PlaybackQuickSettingsActivity.currentChannel;
            // A null current channel skips setting pinValue and confirmation, which keep whatever
            // the dialog already held.
            if (dialog.channel != null) {
              // A displayNumber beginning with "0-" keeps that prefix: lastNumber 12 becomes
              // pinValue "0-12" with confirmation "yes", and otherwise pinValue is "12" with "no".
              if (!TextUtils.isEmpty(dialog.channelNumber = dialog.channel.displayNumber)
                  && dialog.channelNumber.startsWith("0-")) {
                StringBuilder pin = new StringBuilder("0-");
                pin.append(ChannelNumberDialog.lastNumber);
                dialog.pinValue = pin.toString();
                dialog.confirmation = "yes";
              } else {
                dialog.pinValue = ChannelNumberDialog.lastNumber;
                dialog.confirmation = "no";
              }
            }
            ChannelInfo updatedChannel = ChannelImporter.rebuildChannel(
                dialog.getActivity(),
                dialog.channel,
                null,
                dialog.pinValue,
                null);
            ChannelUtil.saveChannel(dialog.getActivity(), PrefsHelper.getCurrentPlaylist(), updatedChannel);
            String logo = null;
            // A missing logo entry is tolerated; the logo stays null and the content is built
            // without it.
            try {
              if (dialog.channel.getInternalProviderData() != null
                  && dialog.channel.getInternalProviderData().get("channel_logo") != null) {
                logo = dialog.channel.getInternalProviderData().get("channel_logo").toString();
              }
            } catch (ChannelModelData.MissingParamException ignored) {
            }
            int epgId;
            // Any failure reading or parsing epg_id, such as a non-numeric value, falls back to 0.
            try {
              ChannelModelData modelData = dialog.channel.getInternalProviderData();
              epgId = modelData == null && dialog.channel.getInternalProviderData().get("epg_id") == null ? 0
                  : Integer.parseInt(dialog.channel.getInternalProviderData().get("epg_id").toString());
            } catch (Exception epgError) {
              epgError.printStackTrace();
              epgId = 0;
            }
            try {
              AvContent content = new AvContent(
                  updatedChannel.getDisplayName(),
                  logo,
                  updatedChannel.group,
                  updatedChannel.description,
                  updatedChannel.getInternalProviderData().getVideoUrl(),
                  epgId,
                  dialog.pinValue,
                  dialog.channelNumber,
                  dialog.confirmation);
              // An IptvServiceLoader is created with the activity before the static find looks up
              // the service for the channel's playlistId; the instance is not kept.
              new IptvServiceLoader(dialog.getActivity());
              IptvService service = IptvServiceLoader.find(updatedChannel.playlistId);
              new ContentMerger(dialog.getActivity(), service).mergeContent(content);
              StringBuilder message = new StringBuilder("CHANGED TO :");
              message.append(ChannelNumberDialog.lastNumber);
              // Duration 0 is Toast.LENGTH_SHORT.
              Toast.makeText(dialog.getActivity(), message.toString(), 0).show();
            } catch (Exception mergeError) {
              mergeError.printStackTrace();
            }
          } catch (Exception error) {
            error.printStackTrace();
          }
        }
        // Reached after either premium branch, including caught failures, so kind 1 always closes
        // the dialog.
        dialog.dismiss();
        break;
      }
      default: {
        MenuPresenter presenter = (MenuPresenter) target;
        // Tuning happens only when ensureBilling returns true, and the clicked view's tag must
        // hold a Channel.
        if (TvUtils.ensureBilling(presenter.context)) {
          Channel item = (Channel) v.getTag();
          presenter.mainActivity.tuneToChannel(item);
          presenter.mainActivity.overlayManager.hideOverlays(4);
        }
        break;
      }
    }
  }
}
