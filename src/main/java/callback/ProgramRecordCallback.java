/*
 * A Runnable posted once recording storage is ready; it schedules a recording through the
 * RecordingManager taken from the fragment's activity. If a program is known, that program is
 * scheduled and its title is used. Otherwise the whole channel is scheduled from now for
 * DEFAULT_DURATION_MS and its display name is used. A toast confirms the title, and the fragment
 * reloads its list.
 */
package callback;

import android.widget.Toast;

import app.iptv.sync.RecordingManager;
import app.tv.playback.AppComponents;

import com.solrorio.tv.R;
import com.solrorio.tv.data.Channel;
import com.solrorio.tv.data.Program;

import sidepanel.QuickChannelFragment;

/**
 * Runs once the recording storage is ready: records the program on air (or, without one, the
 * channel for the next hour) and redraws the quick channel list. Kind 1 is the quick channel
 * list's REC entry.
 */
public final class ProgramRecordCallback implements Runnable {
    /** How long a channel without a current program is recorded. */
    public static final long DEFAULT_DURATION_MS = 60 * 60 * 1000L;

    public final QuickChannelFragment fragment;
    public final int kind;
    public final Channel channel;
    public final Program program;

    public ProgramRecordCallback(QuickChannelFragment fragment, int kind, Channel channel, Program program) {
        this.fragment = fragment;
        this.kind = kind;
        this.channel = channel;
        this.program = program;
    }

    @Override
    public void run() {
        // The fragment must still be attached when this runs, because both the manager lookup and
        // the toast use getActivity().
        RecordingManager manager = AppComponents.from(fragment.getActivity()).getRecordingManager();
        String title;
        if (program != null) {
            manager.scheduleProgram(program, 0L, 0L);
            title = program.getTitle();
        } else {
            // Example: now = 1,000,000 ms gives an end time of 1,000,000 + 3,600,000 = 4,600,000
            // ms, so one hour of the channel is recorded.
            long now = System.currentTimeMillis();
            manager.scheduleChannelRecording(channel, now, now + DEFAULT_DURATION_MS);
            title = channel.getDisplayName();
        }
        Toast.makeText(fragment.getActivity(),
                fragment.getString(R.string.dvr_msg_program_scheduled, title), Toast.LENGTH_SHORT).show();
        // Reloads after scheduling, so the quick channel list reflects the recording that was just
        // added.
        fragment.reload();
    }
}
