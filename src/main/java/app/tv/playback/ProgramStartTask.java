/*
 * When the recording session's listener has a program, initialises the launcher helper with the
 * application context and submits a RecordingStarter for that listener.
 */
package app.tv.playback;

import app.tv.playback.ChannelSessionManager.RecordingSession;

import com.galmetix.media.tv.TvLauncherHelper;

import recording.RecorderListener;
import recording.RecordingStarter;

public final class ProgramStartTask implements Runnable {
    public final RecordingSession holder;

    public ProgramStartTask(RecordingSession session, String inputId) {
        holder = session;
    }

    @Override
    public final void run() {
        // The session's listener must be a RecorderListener, or this cast throws
        // ClassCastException.
        RecorderListener callback = (RecorderListener) holder.listener;
        if(callback.program != null) {
            TvLauncherHelper.init(callback.context.getApplicationContext());
            TvLauncherHelper.getInstance().submit(new RecordingStarter(callback));
        }
    }
}
