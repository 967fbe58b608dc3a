/*
 * Drives a recording through a tv input host session. The recorder keeps one active
 * RecordingRequest, and the request callbacks first check that they are still the active one, so
 * events for a replaced request are ignored. Each callback casts the recorder callback to
 * RecordingController and updates it. On connection, queued private commands are flushed and the
 * session is started with the request's uri and extras. On start, the stop is scheduled and
 * recording begins; a uri result completes the recording, and a state or connect failure fails it.
 * A disconnect before completion broadcasts a new start request. The host is taken from
 * TvLauncherHelper at construction and is null when the helper is unavailable.
 */
package com.galmetix.media.tv;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Pair;

import com.solrorio.tv.dvr.recorder.DvrStartRecordingReceiver;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Objects;

import recording.ConnectFailureTask;
import recording.RecordingController;
import recording.RecordingErrorTask;
import recording.ReleaseTask;

/**
 * Records a channel through a tv input host session and forwards the
 * session events to the recording controller.
 */
public final class TvRecorder {

    /**
     * Receiver of the recorder events.
     */
    public abstract static class RecorderCallback {
    }

    /**
     * Never null after construction, because a null argument falls back to a main-looper handler.
     */
    public final Handler handler;

    /**
     * The request callbacks cast this to RecordingController, so events are only handled when it
     * is one.
     */
    public final RecorderCallback callback;
    // Commands queued until the host session is connected.
    public final ArrayDeque pendingCommands = new ArrayDeque();
    /**
     * Set from the active request's onConnected and cleared on its disconnect.
     */
    public TvInputServiceHost.HostSession hostSession;
    /**
     * Cleared when the active request receives its uri or is disconnected.
     */
    public boolean pending;
    /**
     * Set true by onStart of the active request and false by its disconnect.
     */
    public boolean active;
    /**
     * Null when the helper reports it unavailable.
     */
    public final TvInputServiceHost host;
    /**
     * Create recorder.
     *
     * @param context  Client context.
     * @param callback Recorder events.
     * @param handler  Event handler, the main thread when null.
     */
    public TvRecorder(Context context, RecorderCallback callback, Handler handler) {
        // Initialise.
        this.callback = callback;
        this.handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;

        // The helper must be initialised with the context before its instance and availability are
        // read on the next lines.
        TvLauncherHelper.init(context);
        TvLauncherHelper store = TvLauncherHelper.getInstance();
        host = TvLauncherHelper.isAvailable() ? store.getHost() : null;
    }

    /**
     * Session callback of a single recording.
     */
    public final class RecordingRequest extends TvInputServiceHost.SessionCallback {

        // The channel identifier.
        public final String channelId;

        // The uri the session is started with.
        public Uri uri;
        /**
         * Passed with the uri to the session start; null unless changed after construction.
         */
        public Bundle extras;

        /**
         * Create a request for the channel.
         */
        public RecordingRequest(String channelId, Uri uri) {
            this.channelId = channelId;
            this.uri = uri;
            this.extras = null;
        }

        @Override
        public void onUri(Uri path) {
            // A uri for a request that is no longer active is dropped.
            if (this != activeRequest) {
                return;
            }
            pending = false;
            RecordingController controller = (RecordingController) callback;
            Objects.toString(controller.recording);
            Objects.toString(path);
            if (controller.recorder != null) {
                // Store the recorded program uri and set controller state 7, which onDisconnected
                // later checks to skip the restart broadcast.
                controller.recordedProgramUri = path;
                controller.state = 7;
                int state;
                if (!controller.canceled) {
                    // With an end of 10,000 ms and an offset of 1,000 ms, the limit is 9,000 ms,
                    // so a clock at 9,500 ms gives state 2 and a clock at 8,000 ms gives state 4;
                    // a canceled recording always gives 4.
                    long endTime = controller.recording.endTimeMs - RecordingController.END_OFFSET_MS;
                    if (endTime <= System.currentTimeMillis()) {
                        state = 2;
                    } else {
                        state = 4;
                    }
                } else {
                    state = 4;
                }
                controller.updateRecordingState(state, null);
                Handler controllerHandler = controller.handler;
                if (controllerHandler != null) {
                    // Message 999 goes to the front of the controller's queue, so it is handled
                    // before anything already pending.
                    controllerHandler.sendMessageAtFrontOfQueue(controllerHandler.obtainMessage(999));
                }
                // A release that is already pending runs here, now that the uri has been stored.
                if (controller.releasePending) {
                    ReleaseTask releaseTask = new ReleaseTask(controller);
                    // Release right away on the main thread, post it otherwise.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        releaseTask.run();
                    } else {
                        controller.mainHandler.post(releaseTask);
                    }
                }
            }
        }

        @Override
        public void onState(int state) {
            RecorderCallback callback;
            // Ignored when this request is not active or when there is no recorder callback.
            if (this != activeRequest || (callback = TvRecorder.this.callback) == null) {
                return;
            }
            RecordingController controller = (RecordingController) callback;
            Objects.toString(controller.recording);
            if (controller.recorder != null) {
                int reason;
                // State 1 posts an error task and fails with reason 10, state 2 fails with reason
                // 7, and any other state, such as 3, fails with reason 0, so every state reaching
                // here ends in failRecording.
                if (state != 1) {
                    reason = state != 2 ? 0 : 7;
                } else {
                    Objects.toString(controller.recording);
                    controller.mainHandler.post(new RecordingErrorTask(controller));
                    reason = 10;
                }
                controller.failRecording(reason);
            }
        }

        @Override
        public void onEvent(final String type, Bundle arguments) {
            final TvRecorder.RecordingRequest request = activeRequest;
        }

        @Override
        public void onConnected(TvInputServiceHost.HostSession hostSession) {
            // A session connected for a replaced request is released at once instead of being
            // kept.
            if (this != activeRequest) {
                if (hostSession != null) {
                    hostSession.release();
                }
                return;
            }
            // Stored before the flush, because the loop below sends through this field.
            TvRecorder.this.hostSession = hostSession;
            if (hostSession != null) {
                ArrayDeque commands = TvRecorder.this.pendingCommands;
                // Queued commands are sent in queue order through the session manager, with the
                // session token and user id; entries seen while the token is null are skipped, and
                // a RemoteException is rethrown unchecked.
                for (Iterator i = commands.iterator(); i.hasNext(); ) {
                    Pair command = (Pair) i.next();
                    TvInputServiceHost.HostSession session = TvRecorder.this.hostSession;
                    String name = (String) command.first;
                    Bundle args = (Bundle) command.second;
                    IBinder token = session.sessionToken;
                    if (token == null) {
                        continue;
                    }
                    try {
                        session.manager.sendAppPrivateCommand(token, name, args, session.userId);
                    } catch (RemoteException e) {
                        throw new RuntimeException();
                    }
                }
                // The queue is emptied only after the flush, and the session is started with the
                // request's uri and extras only after that.
                commands.clear();
                hostSession.start(uri, extras);
            } else {
                // A null session means the connect failed, so the request is dropped and a
                // ConnectFailureTask is submitted to the helper after it is initialised with the
                // application context.
                activeRequest = null;
                if (callback != null) {
                    RecordingController controller = (RecordingController) callback;
                    if (controller.recorder != null) {
                        TvLauncherHelper.init(controller.context.getApplicationContext());
                        TvLauncherHelper.getInstance().submit(new ConnectFailureTask(controller));
                    }
                }
            }
        }

        @Override
        public void onDisconnected() {
            // Disconnects of a request that is no longer active change nothing.
            if (this != activeRequest) {
                return;
            }
            // All session state is reset, so a later request begins with no session.
            active = false;
            pending = false;
            activeRequest = null;
            hostSession = null;
            if (callback != null) {
                RecordingController controller = (RecordingController) callback;
                Context context = controller.context;
                // Only a recording that has not reached state 7 in onUri is restarted: the start
                // receiver is registered, the start action is broadcast with the send_data extra,
                // and any failure is printed.
                if (controller.recorder != null && controller.state != 7) {
                    // Ask the recorder receiver to start the recording again.
                    try {
                        IntentFilter filter = new IntentFilter("com.solrorio.tv.intent.action.DVR_START");
                        // From API 33 a receiver registered at runtime needs an export flag; here
                        // it is registered as not exported.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            context.registerReceiver(new DvrStartRecordingReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            context.registerReceiver(new DvrStartRecordingReceiver(), filter);
                        }
                        Intent intent = new Intent("com.solrorio.tv.intent.action.DVR_START");
                        // Limiting the intent to this package means only the receiver registered
                        // above within the app gets it.
                        intent.setPackage(context.getPackageName());
                        Bundle bundle = new Bundle();
                        bundle.putString("send_data", "RECORDNOW");
                        intent.putExtras(bundle);
                        context.sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onStart() {
            if (this != activeRequest) {
                return;
            }
            // The flag is set before the controller is told, even if the controller then fails the
            // recording.
            active = true;
            if (callback != null) {
                RecordingController controller = (RecordingController) callback;
                if (controller.recorder != null) {
                    controller.state = 4;
                    // The stop is scheduled as message 2 at the end time less STOP_OFFSET_MS; with
                    // no controller handler, or if scheduling is refused, the recording fails with
                    // reason 5 instead of starting.
                    if (controller.handler == null
                            || !controller.scheduleMessage(2, controller.recording.endTimeMs - RecordingController.STOP_OFFSET_MS)) {
                        controller.failRecording(5);
                    } else {
                        // Tuned: the recording starts now.
                        controller.startRecording();
                    }
                }
            }
        }

    }

    /**
     * Only this request's callbacks are acted on; it is cleared on disconnect and on connect
     * failure.
     */
    public RecordingRequest activeRequest;

}
