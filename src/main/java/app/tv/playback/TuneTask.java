/*
 * Starts or retunes a recording for one input on behalf of a recording session. If the input's
 * info allows recording and fewer than its maximum recordings are active, the session is marked
 * active and may free one tuned playback session on the input. The recorder then either retunes
 * its existing request for the same input or drops its old session and asks the host for a new
 * one. Otherwise the work goes to ProgramStartTask on the session's handler.
 */
package app.tv.playback;

import android.net.Uri;
import android.text.TextUtils;
import android.util.ArraySet;

import app.tv.playback.ChannelSessionManager.RecordingSession;
import app.tv.playback.ChannelSessionManager.TuneSession;

import com.galmetix.media.tv.TvInputServiceHost;
import com.galmetix.media.tv.TvRecorder;

import java.util.Objects;

import tvinput.TvInputInfo;

public final class TuneTask implements Runnable {
    public final RecordingSession holder;
    public final String inputId;
    public final Uri channelUri;

    public TuneTask(RecordingSession holder, String inputId, Uri channelUri) {
        this.holder = holder;
        this.inputId = inputId;
        this.channelUri = channelUri;
    }

    @Override
    public final void run() {
        String id = inputId;
        ChannelSessionManager outer = holder.outer();
        // Counted before holder.active is set, so an inactive holder is not in the count; for
        // example, maxRecordings 2 with one other active recording gives count 1, and 2 > 1
        // passes.
        int count = outer.countRecordings(id);
        TvInputInfo info = outer.preferences.getInputInfo(id);
        if (info != null
                && info.recordingEnabled
                && info.maxRecordings > count) {
            holder.active = true;
            ArraySet<TuneSession> sessions = outer.activeSessions;
            int scount = 0;
            for (TuneSession session : sessions) {
                if (session.tuned
                        && Objects.equals(id, session.inputId)) scount++;
            }
            // Free a tuned session when the recording would exceed the input's limit.
            if (scount > 0 && scount + count >= info.maxRecordings) {
                // For example, with maxRecordings 2, 1 recording and 1 tuned session on this
                // input, 1 + 1 >= 2. The first tuned session in the set on this input is dropped.
                for (TuneSession session : sessions) {
                    if (session.tuned
                            && Objects.equals(id, session.inputId)) {
                        session.onConnectionLost();
                        break;
                    }
                }
            }
            TvRecorder recorder = holder.recorder;
            // TextUtils.isEmpty treats null and an empty string alike, so both throw here.
            if (TextUtils.isEmpty(id)) {
                throw new IllegalArgumentException("inputId cannot be null or an empty string");
            }
            // A recorder that is already recording cannot be retuned, so this throws to the caller
            // instead of taking the same-input path.
            if (recorder.active) {
                throw new IllegalStateException("tune failed - recording already started");
            }
            Uri uri = channelUri;
            if (recorder.activeRequest != null && TextUtils.equals(recorder.activeRequest.channelId, id)) {
                // Same input: retune the existing session or remember the channel until it exists.
                TvInputServiceHost.HostSession current = recorder.hostSession;
                if (current != null) {
                    recorder.activeRequest.uri = uri;
                    current.tune(uri, null);
                } else {
                    TvRecorder.RecordingRequest pending = recorder.activeRequest;
                    pending.uri = uri;
                    pending.extras = null;
                }
                // Cleared on both same-input paths, and active is left unchanged.
                recorder.pending = false;
                return;
            }
            // Other input: reset the recorder and open a new session.
            recorder.activeRequest = null;
            recorder.pendingCommands.clear();
            // The old host session is released and the recorder's flags reset only when one
            // exists; the cleared request and command queue apply either way.
            TvInputServiceHost.HostSession previous = recorder.hostSession;
            if (previous != null) {
                previous.release();
                recorder.pending = false;
                recorder.active = false;
                recorder.hostSession = null;
            }
            // The new request becomes the active one at once, so a later run for the same input
            // takes the retune path even before the host session exists.
            TvRecorder.RecordingRequest sessionCallback = recorder.activeRequest = recorder.new RecordingRequest(id, uri);
            TvInputServiceHost connector = recorder.host;
            // Without a host the request is only stored and no session is created.
            if (connector != null) {
                connector.createSession(id, true, sessionCallback, recorder.handler);
            }
        } else {
            // Reached when the info is missing, recording is disabled or the limit is already met;
            // the task runs inline if this is already the handler's thread.
            ProgramStartTask task = new ProgramStartTask(holder,id);
            RecordingSession.postOrRun(holder.handler, task);
        }
    }

}
