/*
 * Listens for sync status broadcasts for one input and turns them into UI updates and callback
 * calls. Broadcasts whose input id differs from serviceName are dropped. "sync_scanned" updates
 * the syncing action and progress bar of the callback fragment before calling onScanned.
 * "sync_finished" latches finished and calls onFinished, and "sync_error" forwards the reason
 * code. Once finished, every later broadcast is ignored.
 */
package app.channelsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;

import androidx.leanback.widget.GuidedAction;

import com.solrorio.tuner.sync.EpgSyncJobService;
import com.solrorio.tv.R;
import app.tvsetup.BaseChannelSetupFragment;
import app.tvsetup.ChannelRefreshTask;

/**
 * Broadcast receiver for EPG sync status updates.
 * Handles sync progress, completion, and error events from the background sync service.
 */
public final class SyncStatusReceiver extends BroadcastReceiver {

    public final String serviceName;
    public final SyncStatusCallback callback;
    /**
     * Set only by "sync_finished"; an error leaves it false, so events that arrive after an error
     * are still handled.
     */
    public boolean finished = false;

    /**
     * Interface for receiving sync status callbacks.
     */
    public interface SyncStatusCallback {
        void onScanned(String displayName, String displayNumber);
        void onFinished();
        void onError(int errorReason);
    }

    // ========================================================================
    // CONSTRUCTOR
    // ========================================================================

    public SyncStatusReceiver(String serviceName, SyncStatusCallback callback) {
        this.serviceName = serviceName;
        this.callback = callback;
    }

    // ========================================================================
    // BROADCAST RECEIVER HANDLING
    // ========================================================================

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Ignore if already finished
        if (finished) {
            return;
        }

        // Check if this is for our channel
        String inputId = intent.getStringExtra(EpgSyncJobService.INPUT_ID_KEY);
        if (inputId == null || !inputId.equals(serviceName)) {
            return;
        }

        String sync = intent.getStringExtra("sync_status");
        if (sync.equals("sync_started")) return;

        if (sync.equals("sync_scanned")) {
            int channelsScanned = intent.getIntExtra(EpgSyncJobService.CHANNELS_SCANNED_KEY, 0);
            int channelCount = intent.getIntExtra(EpgSyncJobService.CHANNEL_COUNT_KEY, 0);

            // The callback must be a BaseChannelSetupFragment, or this cast throws
            // ClassCastException on the first scanned event.
            BaseChannelSetupFragment fragment = (BaseChannelSetupFragment) callback;

            // Update the syncing action with progress
            try {
                int actionId = fragment.findActionPositionById(194L);
                if (actionId > 0) {
                    GuidedAction action = (GuidedAction) fragment.getActions().get(actionId);
                    action.setTitle(fragment.getString(R.string.tif_channel_setup_syncing));
                    // Shows progress as a count: 12 scanned of 40 gives "12 / 40". The refresh
                    // task for that position is then run on the UI thread.
                    action.setDescription(channelsScanned + " / " + channelCount);
                    fragment.getActivity().runOnUiThread(new ChannelRefreshTask(fragment, actionId));
                }
            } catch (Exception ignored) {
                // Best-effort UI update
            }

            // Update progress bar if initialized
            ProgressBar progressBar = fragment.presenter.progressBar;
            // A missing count extra defaults to 0, which leaves the bar as it was; otherwise the
            // bar becomes determinate, for example with max 40 and progress 12.
            if (channelCount > 0 && progressBar != null) {
                progressBar.setIndeterminate(false);
                progressBar.setMax(channelCount);
                progressBar.setProgress(channelsScanned);
            }

            String displayName = intent.getStringExtra(EpgSyncJobService.SCANNED_CHANNEL_DISPLAY_NAME_KEY);
            String displayNumber = intent.getStringExtra(EpgSyncJobService.SCANNED_CHANNEL_DISPLAY_NUMBER_KEY);
            callback.onScanned(displayName, displayNumber);

        } else if (sync.equals("sync_finished")) {
            finished = true;
            callback.onFinished();

        } else if (sync.equals("sync_error")) {
            // A missing reason extra is reported as 0.
            int errorReason = intent.getIntExtra(EpgSyncJobService.ERROR_REASON_KEY, 0);
            callback.onError(errorReason);
        }
    }
}
