/*
 * Handles a recording choice for one channel: when the chosen id is 1, it removes that channel's
 * recording through the controls view's recording manager.
 */
package app.menu.rows;

import com.solrorio.tv.menu.PlayControlsRowView;

import app.recording.data.Recording;
import com.solrorio.tv.data.Channel;
import dvrdialog.RecordingChoiceDialogFragment.RecordingChoiceListener;

/** A listener that removes the recording of a channel. */
public final class ChannelRemovalListener implements RecordingChoiceListener {
    public final Channel channel;
    public final PlayControlsRowView controlsView;

    /** Constructor. */
    public ChannelRemovalListener(PlayControlsRowView controlsView, Channel channel) {
        this.controlsView = controlsView;
        this.channel = channel;
    }

    @Override
    public void onChoice(long recordingId) {
        // Any other id does nothing, and nothing is removed when the manager finds no recording
        // for the channel.
        if (recordingId == 1) {
            Recording recording =
                    controlsView.recordingManager.getRecordingForChannel(channel.getId());
            if (recording != null) {
                controlsView.recordingManager.removeRecording(recording);
            }
        }
    }
}
