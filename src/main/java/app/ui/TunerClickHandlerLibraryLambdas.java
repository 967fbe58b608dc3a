// First-commit text of TunerClickHandler as R8 had merged it: the project callbacks, which TunerClickHandler
// keeps, and the library lambdas, which call library internals that the real libraries keep
// private (they run from the real libraries). Out of the build (build-excludes.txt).
package app.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.solrorio.tuner.model.AvContent;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.tv.settings.PlaybackQuickSettingsActivity;
import com.solrorio.tuner.util.ChannelImporter;
import com.solrorio.tuner.util.ChannelUtil;
import com.solrorio.tuner.util.ContentMerger;
import com.solrorio.tuner.util.IptvServiceLookup;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.R;
import com.solrorio.tv.menu.MenuPresenter;

import app.playlist.PrefsHelper;

import model.Channel;

import options.ChannelNumberDialog;

/**
 * One listener class whose behavior is chosen by kind. Kind 0 handles a row click for an
 * androidx.media3.ui holder, kind 1 applies the channel number entered in ChannelNumberDialog, and
 * any other value tunes a MenuPresenter's main activity to the clicked channel.
 */
public final class TunerClickHandlerLibraryLambdas implements View.OnClickListener {
  public final int kind;
  /**
   * Declared as Object; each branch casts it to the type its kind expects, so a mismatched pair
   * fails with ClassCastException on click.
   */
  public final Object target;

  public TunerClickHandlerLibraryLambdas(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onClick(View v) {
    switch (kind) {
      case 0: {
        androidx.media3.ui.c_2.f_2 holder = (androidx.media3.ui.c_2.f_2) target;
        // pos stays -1 unless the holder is still bound to the recycler's current adapter.
        int pos = -1;
        if (holder.s != null) {
          RecyclerView rv = holder.r;
          if (rv != null) {
            RecyclerView.Adapter currentAdapter = rv.getAdapter();
            if (currentAdapter != null) {
              int adapterPos = holder.r.M(holder);
              // The position counts only if M(holder) isn't -1 and the holder's adapter s is the
              // adapter now shown.
              if (adapterPos != -1
                  && holder.s == currentAdapter
              ) {
                pos = adapterPos;
              }
            }
          }
        }
        androidx.media3.ui.c_2 pcv = holder.this$0;
        View settingsButton = pcv.z;
        // iPos is a fixed copy of the resolved position, and the branch below is chosen only from
        // it.
        int iPos = pos;
        RecyclerView.Adapter targetAdapter;
        // Row 0 opens adapter g and row 1 opens adapter i. Any other position, -1 included, only
        // closes the popup.
        if (iPos == 0) {
          targetAdapter = pcv.g;
        } else if (iPos == 1) {
          targetAdapter = pcv.i;
        } else {
          pcv.k.dismiss();
          break;
        }
        // Only positions 0 and 1 reach this call, which passes the chosen adapter and
        // settingsButton; the break above skips it on the dismiss path.
        pcv.e(targetAdapter, settingsButton);
        break;
      }
      case 1: {
        ChannelNumberDialog dialog = (ChannelNumberDialog) target;
        // A non-premium user gets a message, and the dialog still closes.
        if (!PrefsHelper.isPremium(dialog.getActivity())) {
          dialog.prefs.showMessage(
              dialog.getActivity().getResources().getString(R.string.billing_premium_feature),
              dialog.getActivity().getResources().getString(R.string.notice));
        } else if (!TextUtils.isEmpty(ChannelNumberDialog.lastNumber)) {
          // Reached only for premium users with a non-empty lastNumber. lastNumber is a static
          // shared by every ChannelNumberDialog, so it holds whatever was entered last.
          try {
            // The channel comes from a static in PlaybackQuickSettingsActivity. When it is null,
            // pinValue and confirmation keep their earlier values and the rebuild below still
            // runs.
            dialog.channel = PlaybackQuickSettingsActivity.currentChannel;
            if (dialog.channel != null) {
              // The assignment happens inside the test, so channelNumber is stored even without
              // the "0-" prefix.
              if (!TextUtils.isEmpty(dialog.channelNumber = dialog.channel.e)
                  && dialog.channelNumber.startsWith("0-")) {
                // Keeps the "0-" prefix: lastNumber 12 on channel "0-5" gives pin "0-12" and
                // confirmation "yes".
                StringBuilder pin = new StringBuilder("0-");
                pin.append(ChannelNumberDialog.lastNumber);
                dialog.pinValue = pin.toString();
                dialog.confirmation = "yes";
              } else {
                // Without the prefix the number is used unchanged: lastNumber 12 on channel "5"
                // gives pin "12" and confirmation "no".
                dialog.pinValue = ChannelNumberDialog.lastNumber;
                dialog.confirmation = "no";
              }
            }
            // The channel is rebuilt from the current one and pinValue. The result, not
            // dialog.channel, is what gets saved and merged below.
            com.galmetix.media.tv.companionlibrary.model.c_2 updatedChannel = ChannelImporter.rebuildChannel(
                dialog.getActivity(),
                dialog.channel,
                null,
                dialog.pinValue,
                null);
            // Saving happens before any logo or EPG lookup, into whatever playlist PrefsHelper
            // reports as current.
            ChannelUtil.saveChannel(dialog.getActivity(), PrefsHelper.getCurrentPlaylist(), updatedChannel);
            String logo = null;
            // A missing logo is tolerated; the model exception is swallowed and logo stays null.
            try {
              if (dialog.channel.d() != null
                  && dialog.channel.d().a("channel_logo") != null) {
                logo = dialog.channel.d().a("channel_logo").toString();
              }
            } catch (com.galmetix.media.tv.companionlibrary.model.d_2.a_2 ignored) {
            }
            int epgId;
            try {
              com.galmetix.media.tv.companionlibrary.model.d_2 modelData = dialog.channel.d();
              // Any exception while reading epg_id, such as a missing or non-numeric value, is
              // printed and gives 0.
              epgId = modelData == null && dialog.channel.d().a("epg_id") == null ? 0
                  : Integer.parseInt(dialog.channel.d().a("epg_id").toString());
            } catch (Exception epgError) {
              epgError.printStackTrace();
              epgId = 0;
            }
            // Merge errors are only logged, so the saved channel stays saved even when no toast
            // appears.
            try {
              // channelNumber holds the value read from dialog.channel before the change, and
              // pinValue holds the value built from lastNumber, so the content carries both.
              AvContent content = new AvContent(
                  updatedChannel.c(),
                  logo,
                  updatedChannel.w,
                  updatedChannel.b,
                  updatedChannel.d().c(),
                  epgId,
                  dialog.pinValue,
                  dialog.channelNumber,
                  dialog.confirmation);
              // The constructed lookup is not kept; find is static and keyed by updatedChannel.v.
              new IptvServiceLookup(dialog.getActivity());
              IptvService service = IptvServiceLookup.find(updatedChannel.v);
              new ContentMerger(dialog.getActivity(), service).mergeContent(content);
              // e.g. lastNumber 12 shows "CHANGED TO :12".
              StringBuilder message = new StringBuilder("CHANGED TO :");
              message.append(ChannelNumberDialog.lastNumber);
              // A duration of 0 is Toast.LENGTH_SHORT.
              Toast.makeText(dialog.getActivity(), message.toString(), 0).show();
            } catch (Exception mergeError) {
              mergeError.printStackTrace();
            }
          } catch (Exception error) {
            // Any failure not handled by an inner catch, including one from the rebuild or the
            // save, is printed here; it skips the remaining steps and the toast.
            error.printStackTrace();
          }
        }
        // The dialog is dismissed on every path, failures included.
        dialog.dismiss();
        break;
      }
      default: {
        // Every kind other than 0 and 1, negatives included, lands here and treats target as a
        // MenuPresenter.
        MenuPresenter presenter = (MenuPresenter) target;
        // Tuning happens only when ensureBilling passes; otherwise the click does nothing here.
        if (TvUtils.ensureBilling(presenter.context)) {
          // The clicked view's tag must hold the Channel to tune to.
          Channel item = (Channel) v.getTag();
          presenter.mainActivity.tuneToChannel(item);
          // Overlays are hidden only after tuneToChannel returns, and 4 is passed to hideOverlays
          // unchanged.
          presenter.mainActivity.overlayManager.hideOverlays(4);
        }
        break;
      }
    }
  }
}
