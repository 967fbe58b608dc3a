/*
 * Handles a click on an entry of the channel popup that QuickChannelFragment.ChannelItem.showMenu
 * builds, and turns the clicked entry into an action on that row's channel. The popup position is
 * mapped to a fixed choice number. Watch stores the channel for the fragment to tune when it is
 * destroyed. Favorite flips the flag in the fragment's channel data and adds or removes the
 * channel on a background thread. REC starts a recording or offers to stop one, and Categories
 * opens the category side panel.
 */
package sidepanel;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import callback.ProgramRecordCallback;
import com.solrorio.tv.MainActivity;
import com.solrorio.tv.R;
import com.solrorio.tv.data.Program;
import com.solrorio.tuner.util.ChannelUtil;
import com.solrorio.tuner.util.TvUtils;
import app.tv.playback.AppComponents;
import app.dvr.ui.DvrActions;
import com.solrorio.tv.data.Channel;

public final class PopupItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * Fragment whose channel data, recording manager and pending channel the actions read and
         * change.
         */
        public final QuickChannelFragment fragment;
		
		public final Channel channel;
		
		/**
		 * Row that opened the popup; it is refreshed after the Favorite action so its favorite
		 * state redraws.
		 */
		public final QuickChannelFragment.ChannelItem item;
		
        public PopupItemClickListener(final QuickChannelFragment fragment, final Channel chan, final QuickChannelFragment.ChannelItem item) {
			this.fragment = fragment;
			this.channel = chan;
            this.item = item;
        }

        @Override
        public final void onItemClick(final AdapterView<?> list, final View view, final int position, final long id) {
			// Positions start at 0, so the first entry gives choice 1; entries run Watch,
			// Favorite, optional REC, Categories, in the order showMenu adds them.
			int choice = position + 1;
			// without the REC entry the third entry is "Categories"
			if (choice == 3 && list.getCount() == 3) {
				// Example: without REC the list has 3 rows, and position 2 gives choice 3, which
				// is remapped to 4 so Categories opens instead of REC.
				choice = 4;
			}
			switch (choice) {	
			// The popup is reached through the static QuickChannelFragment.popupMenu field; any
			// exception from dismiss is printed and swallowed so the action still completes.
			case -3:
				//Hide the channel
				fragment.channelData.updateBrowsable(channel.getId(), false);
				try {
					QuickChannelFragment.popupMenu.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
            case 1:
                //\u25b6 Watch
                if (TvUtils.ensureBilling(fragment.getMainActivity())) {
                    fragment.pendingChannel = channel;
                }
                try {
                    QuickChannelFragment.popupMenu.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    fragment.reload();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returns instead of breaking, so the row is not refreshed after Watch.
                return;
            case 2:
                //\u2661 Favorite
                if (TvUtils.ensureBilling(fragment.getMainActivity())) {
                    // The in-memory favorite flag changes at once, while the TvUtils add or remove
                    // runs off the UI thread; the fragment writes channelData to the database in
                    // its onDestroyView.
                    if (this.channel.isFavorite()) {
                        fragment.channelData.updateFavorite(channel.getId(), false);
                        final Thread t = new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                // A new thread has no Looper; preparing one lets code on it create
                                // a Handler without Android throwing.
                                Looper.prepare();
                                final MainActivity mainActivity = fragment.getMainActivity();
                                final Uri uri = channel.getUri();
                                TvUtils.removeChannel(mainActivity, ChannelUtil.getChannel(fragment.getMainActivity(), uri));
                            }
                        });
                        t.start();
                    } else {
                        fragment.channelData.updateFavorite(channel.getId(), true);
                        final Thread t = new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                Looper.prepare();
                                final MainActivity mainActivity = fragment.getMainActivity();
                                final Uri uri = channel.getUri();
                                TvUtils.addChannel(mainActivity, ChannelUtil.getChannel(fragment.getMainActivity(), uri));
                            }
                        });
                        t.start();
                    }
                }
                try {
                    QuickChannelFragment.popupMenu.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Breaking rather than returning reaches item.notifyUpdated below, so the row
                // shows the new favorite state.
                break;
            case 3:
                //● REC
                if (TvUtils.ensureBilling(fragment.getMainActivity())) {
                    boolean isRecordingChan = false;
                    // A recording counts as in progress only when the recording manager exists and
                    // has one for this channel; the manager is null when the recording feature is
                    // off.
                    if (channel != null && fragment.recordingManager != null && fragment.recordingManager.getRecordingForChannel(channel.getId()) != null) {
                        isRecordingChan = true;
                    }
                    AppComponents.get(fragment.getContext()).getDvrManager();
                    if (isRecordingChan) {
                        if (channel != null) {
                            // The dialog's answer goes to RecordingCallback, which stops the
                            // recording when choice id 1 is picked.
                            DvrActions.showStopRecordingDialog(fragment.getMainActivity(), channel.getId(), 1, new RecordingCallback(fragment, channel));
                        }
                    } else if (fragment.recordingManager != null && fragment.recordingManager.canRecord(channel)) {
                        // The program on air now is looked up so ProgramRecordCallback can tie the
                        // recording to it.
                        final Program p = AppComponents.get(fragment.getMainActivity()).getProgramDataManager().getCurrentProgram(channel.getId());
                        DvrActions.prepareRecording(fragment.getMainActivity(), channel.getInputId(), new ProgramRecordCallback(fragment, 1, channel, p));
                    } else {
                        Toast.makeText(fragment.getMainActivity(), R.string.dvr_msg_cannot_record_channel, Toast.LENGTH_SHORT).show();
                    }
                }
                try {
                    QuickChannelFragment.popupMenu.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			case 4:
                //Categories
				final QuickChannelFragment.CategoryFragment categoryFragment = new QuickChannelFragment.CategoryFragment();
				fragment.getMainActivity().overlayManager.sideFragmentManager.show(categoryFragment, true);
				return;
            default:
                return;
            }
			// Reached only through a break; the Watch, REC, Categories and default paths return
			// before it.
			item.notifyUpdated();
        }
    }
