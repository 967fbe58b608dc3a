package recording;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.galmetix.media.tv.TvInputServiceHost;
import com.galmetix.media.tv.TvRecorder;

import java.util.concurrent.TimeUnit;

import app.recording.data.Recording;
import tvcontract.ChannelUriHelper;

/**
 * Runs one scheduled recording through a TvRecorder: starts it once the session is tuned, stops it
 * at the recording's stop time (message 2) and keeps its state. state is 4 while recording and 7
 * once the recorded-program uri has arrived; recordingState is the outcome (2 finished, 4 partial,
 * 5 failed).
 */
public final class RecordingController extends RecorderListener implements Handler.Callback {
    /** A recording that stops within this much of its end time counts as finished. */
    public static final long END_OFFSET_MS = TimeUnit.SECONDS.toMillis(5);
    /** The stop message is sent this much before the recording's stop time. */
    public static final long STOP_OFFSET_MS = TimeUnit.SECONDS.toMillis(5);
    public static final int REASON_CONNECTION_FAILED = 3;
    public static final int STATE_FAILED = 5;
    public static final int MSG_STOP_RECORDING = 2;
    public static final int MSG_RECORDING_DONE = 999;

    public final Recording recording;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Handler handler;
    public TvRecorder recorder;
    public Uri recordedProgramUri;
    public int state;
    public boolean canceled;
    public boolean releasePending;
    public int recordingState;
    public Integer failedReason;

    public RecordingController(Context context, Recording recording, Looper looper) {
        super(context);
        this.recording = recording;
        this.handler = new Handler(looper, this);
        this.recorder = new TvRecorder(context, this, handler);
    }

    @Override
    public final void startRecording() {
        TvInputServiceHost.HostSession session = recorder != null ? recorder.hostSession : null;
        if (session == null) {
            failRecording(REASON_CONNECTION_FAILED);
            return;
        }
        Uri programUri = program != null ? ChannelUriHelper.buildProgramUri(program.getId()) : null;
        session.startRecording(programUri, null);
    }

    /** Sends message what at the wall-clock time timeMs; false when the handler refused it. */
    public final boolean scheduleMessage(int what, long timeMs) {
        long delayMs = Math.max(0L, timeMs - System.currentTimeMillis());
        return handler.sendEmptyMessageAtTime(what, SystemClock.uptimeMillis() + delayMs);
    }

    public final void updateRecordingState(int newState, Integer reason) {
        this.recordingState = newState;
        this.failedReason = reason;
    }

    public final void failRecording(int reason) {
        updateRecordingState(STATE_FAILED, reason);
        release();
    }

    /** Stops the session and drops the recorder; waits for the uri first while one is expected. */
    public final void release() {
        TvRecorder current = this.recorder;
        if (current == null) {
            return;
        }
        if (state == 4 && recordedProgramUri == null && !releasePending) {
            // onUri runs the release once the uri has been stored.
            releasePending = true;
            return;
        }
        releasePending = false;
        this.recorder = null;
        TvInputServiceHost.HostSession session = current.hostSession;
        if (session != null) {
            session.release();
        }
        handler.removeMessages(MSG_STOP_RECORDING);
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_STOP_RECORDING: {
                TvInputServiceHost.HostSession session = recorder != null ? recorder.hostSession : null;
                if (session != null) {
                    // The session answers with onUri, which finishes this recording.
                    session.stop();
                    releasePending = true;
                } else {
                    failRecording(0);
                }
                return true;
            }
            case MSG_RECORDING_DONE:
                handler.removeMessages(MSG_STOP_RECORDING);
                return true;
            default:
                return false;
        }
    }
}
