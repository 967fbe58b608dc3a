/*
 * Receives the answer from the stop-recording dialog that the channel popup's REC entry opens, and
 * stops that channel's recording when the choice id is 1.
 */
package sidepanel;

import dvrdialog.RecordingChoiceDialogFragment;
import com.solrorio.tv.data.Channel;
import app.recording.data.Recording;

public final class RecordingCallback implements RecordingChoiceDialogFragment.RecordingChoiceListener {
	
	public final QuickChannelFragment fragment;
	
	public final Channel channel;

    public RecordingCallback(QuickChannelFragment fragment, Channel channel) {
		this.fragment = fragment;
		this.channel = channel;
    }

    @Override
    public final void onChoice(long choiceId) {
        if (choiceId == 1L) {
            // The recording is looked up again when the answer arrives; if none remains for the
            // channel, nothing is stopped.
            Recording recordingChan = this.fragment.recordingManager.getRecordingForChannel(this.channel.getId());
            if (recordingChan != null) {
                this.fragment.recordingManager.stopRecording(recordingChan);
            }
        }
    }
	
}
