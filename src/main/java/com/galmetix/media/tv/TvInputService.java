/*
 * Runs the TV input side of the manager service. A bound ServiceBinder posts create-session
 * requests to a main-looper handler. The handler asks the subclass for a SessionWrapper, wraps it
 * in a TvInputSessionWrapper and returns that binder through the requester's ServerSession
 * callback. Hardware add and remove messages go through the same handler and, when the subclass
 * names an input, are broadcast to every registered manager callback. Each SessionWrapper queues
 * reports made before it has a callback and runs them on the main thread, sends time-shift
 * positions once a second while tracking is on, and owns at most one overlay window.
 */
package com.galmetix.media.tv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import tvinfo.TvTrackInfo;
import tvinput.ITvInputServiceCallback;
import tvinput.SessionEvent;

/**
 * Base of the app's TV input services. The manager service binds it (action SERVICE_INTERFACE),
 * asks it through the ServiceBinder to create playback or recording sessions, and then drives each
 * session through its TvInputSessionWrapper binder; the session reports back through its
 * ServerSession callback.
 */
public abstract class TvInputService extends Service {
    public static final String SERVICE_INTERFACE = "com.galmetix.media.tv.TvInputService";
    public static final String SERVICE_META_DATA = "com.galmetix.media.tv.input";

    /**
     * Message codes read by ServiceHandler. Both create codes share one branch and both hardware
     * codes share another; each branch tells its pair apart by msg.what.
     */
    static final int MSG_CREATE_SESSION = 1;
    static final int MSG_CREATE_RECORDING_SESSION = 2;
    static final int MSG_HARDWARE_ADDED = 4;
    static final int MSG_HARDWARE_REMOVED = 5;

    /** Registered manager callbacks (ITvInputService codes 1 and 2). */
    public final RemoteCallbackList<ITvInputServiceCallback> callbacks = new RemoteCallbackList<>();
    /**
     * Bound to the main looper, so the subclass hooks createSession, createRecordingSession,
     * onHardwareAdded and onHardwareRemoved run on the main thread whichever binder thread took
     * the call.
     */
    public final Handler handler = new ServiceHandler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder holding this service, and every such binder posts to the
        // same handler.
        return new ServiceBinder(this);
    }

    /** Returns a new playback session for the input, or null when none can be made. */
    public abstract SessionWrapper createSession(String inputId);

    /** Returns a new recording session for the input; inputs that cannot record return null. */
    public SessionWrapper createRecordingSession(String inputId) {
        return null;
    }

    /** A hardware device appeared; returns the id of the input made for it, or null for none. */
    public String onHardwareAdded(SessionEvent hardware) {
        return null;
    }

    /** A hardware device went away; returns the id of the input to remove, or null for none. */
    public String onHardwareRemoved(SessionEvent hardware) {
        return null;
    }

    /**
     * Binder handed to the manager service.
     */
    public static final class ServiceBinder extends ITvInputService.Stub {
        public final TvInputService host;

        public ServiceBinder(TvInputService host) {
            this.host = host;
        }

        @Override
        public void createSession(InputChannel channel, ServerSession cb, String inputId, String sessionToken) {
            // Without a callback the session could never be returned, so the request is dropped
            // before the subclass is asked to build one.
            if (cb == null) {
                return;
            }
            // ServiceHandler reads this array back by position: channel at 0, callback at 1, input
            // id at 2. Only those three slots are read there.
            Object[] args = {channel, cb, inputId, sessionToken};
            host.handler.obtainMessage(MSG_CREATE_SESSION, args).sendToTarget();
        }

        @Override
        public void createRecordingSession(ServerSession cb, String inputId, String sessionToken) {
            if (cb == null) {
                return;
            }
            // Recording requests carry no input channel, so slot 0 is null and the wrapper is
            // built with a null channel.
            Object[] args = {null, cb, inputId, sessionToken};
            host.handler.obtainMessage(MSG_CREATE_RECORDING_SESSION, args).sendToTarget();
        }
    }

    final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CREATE_SESSION:
                case MSG_CREATE_RECORDING_SESSION: {
                    Object[] args = (Object[]) msg.obj;
                    InputChannel channel = (InputChannel) args[0];
                    ServerSession cb = (ServerSession) args[1];
                    String inputId = (String) args[2];
                    // msg.what picks the hook. Playback asks createSession; recording asks
                    // createRecordingSession, which returns null unless overridden and so reports
                    // a failed creation.
                    SessionWrapper session = msg.what == MSG_CREATE_SESSION
                            ? TvInputService.this.createSession(inputId)
                            : TvInputService.this.createRecordingSession(inputId);
                    try {
                        if (session == null) {
                            // The manager treats a null session as a failed creation.
                            cb.onSessionCreated(null, null);
                            return;
                        }
                        TvInputSessionWrapper wrapper = new TvInputSessionWrapper(TvInputService.this, session, channel);
                        // The callback is set before onSessionCreated. Reports queued during
                        // createSession are then posted to the main looper, and they run only
                        // after this message returns, which is after the client already holds the
                        // wrapper.
                        session.setServerSession(cb);
                        cb.onSessionCreated(wrapper, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                case MSG_HARDWARE_ADDED:
                case MSG_HARDWARE_REMOVED: {
                    // A null SessionEvent, or a null input id from the hook, ends the message with
                    // nothing broadcast.
                    SessionEvent hardware = (SessionEvent) msg.obj;
                    if (hardware == null) {
                        return;
                    }
                    String inputId = msg.what == MSG_HARDWARE_ADDED ? onHardwareAdded(hardware) : onHardwareRemoved(hardware);
                    if (inputId == null) {
                        return;
                    }
                    // beginBroadcast takes a snapshot of the registered callbacks and must be
                    // paired with finishBroadcast, which the finally block guarantees. A
                    // RemoteException from one callback is logged, and the loop moves on to the
                    // next callback.
                    int n = callbacks.beginBroadcast();
                    try {
                        for (int i = 0; i < n; i++) {
                            try {
                                if (msg.what == MSG_HARDWARE_ADDED) {
                                    // An added input is reported with the device id together with
                                    // the new input id; a removal needs only the input id.
                                    callbacks.getBroadcastItem(i).addHardwareInput(hardware.deviceId, inputId);
                                } else {
                                    callbacks.getBroadcastItem(i).removeHardwareInput(inputId);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        callbacks.finishBroadcast();
                    }
                    return;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * One playback or recording session. The framework calls the hooks below on the main thread;
     * subclasses override the ones they support. Reports to the client go through serverSession,
     * always from the main thread (executeOrPostRunnable).
     */
    public abstract static class SessionWrapper {
        /** Period of the time-shift position reports while tracking is on. */
        static final long POSITION_UPDATE_INTERVAL_MS = 1000L;

        /**
         * Used only to reach the WindowManager for the overlay.
         */
        public final Context sessionContext;
        public final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Null until setServerSession and again after release. It is written under the
         * pendingRunnables lock, and readers copy it to a local before use.
         */
        public ServerSession serverSession;
        /** Reports made before the session was handed its callback, run once it is set. */
        public final List<Runnable> pendingRunnables = new ArrayList<>();
        /**
         * overlayView and overlayParams are non-null together only after a successful addView;
         * removeOverlayView clears both.
         */
        public View overlayView;
        public WindowManager.LayoutParams overlayParams;
        public boolean positionTracking;
        /**
         * Sends getLiveEdge as the start position and getPosition as the current one, then
         * reschedules itself while positionTracking stays true. Enabling at 0 ms gives reports at
         * about 0, 1000, 2000 ms and so on. With the default hooks both values are Long.MIN_VALUE.
         */
        public final Runnable positionReporter = new Runnable() {
            @Override
            public void run() {
                long start = getLiveEdge();
                long current = getPosition();
                ServerSession cb = serverSession;
                if (cb != null) {
                    try {
                        cb.onTimeShiftStartPositionChanged(start);
                        cb.onTimeShiftCurrentPositionChanged(current);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                if (positionTracking) {
                    mainHandler.postDelayed(this, POSITION_UPDATE_INTERVAL_MS);
                }
            }
        };

        public SessionWrapper(Context context) {
            this.sessionContext = context;
        }

        final void setServerSession(ServerSession cb) {
            // Uses the same lock executeOrPostRunnable checks, so each report either sees the
            // callback already set or is in the list before it is drained. Queued reports are
            // posted in the order they were added and never run inline here.
            synchronized (pendingRunnables) {
                this.serverSession = cb;
                for (Runnable r : pendingRunnables) {
                    mainHandler.post(r);
                }
                pendingRunnables.clear();
            }
        }

        /**
         * Runs a report on the main thread: at once when already there, else posted; before the
         * callback is known it is kept and run when the callback arrives.
         */
        public void executeOrPostRunnable(Runnable action) {
            // The lock covers only the null check and the queueing. The action itself runs, or is
            // posted, outside the lock.
            synchronized (pendingRunnables) {
                if (serverSession == null) {
                    pendingRunnables.add(action);
                    return;
                }
            }
            // On the main thread the report runs at once, ahead of anything already posted; from
            // any other thread it is posted and runs after those.
            if (Looper.myLooper() == mainHandler.getLooper()) {
                action.run();
            } else {
                mainHandler.post(action);
            }
        }

        /** Same as executeOrPostRunnable (name used by recording sessions). */
        public final void dispatch(Runnable action) {
            executeOrPostRunnable(action);
        }

        /** Publishes the session's current tracks to the client. */
        public void updateTrackList(List<TvTrackInfo> tracks) {
            // Copied at call time, so later changes to the caller's list do not reach the report,
            // which may run later. A null list throws here.
            final List<TvTrackInfo> copy = new ArrayList<>(tracks);
            executeOrPostRunnable(() -> {
                // The callback is read when the report runs, so a session released in between
                // drops the report.
                ServerSession cb = serverSession;
                if (cb != null) {
                    try {
                        cb.onTracksChanged(copy);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // ---- Hooks, called on the main thread. ----

        public void releaseSession() {
        }

        public void onSetMain(boolean isMain) {
        }

        public boolean onSetSurface(Surface surface) {
            return true;
        }

        public void onSurfaceChanged(int format, int width, int height) {
        }

        public void onSetStreamVolume(float volume) {
        }

        public boolean tuneToUri(Uri channelUri) {
            return false;
        }

        public void onTune(Uri channelUri, Bundle params) {
            // By default tuning ignores params and delegates to tuneToUri, and the boolean it
            // returns is discarded.
            tuneToUri(channelUri);
        }

        public void setCaptionsEnabled(boolean enabled) {
        }

        /** Selects a track; a null id clears the selection of that type. */
        public void onSelectTrack(int trackType, String trackId) {
        }

        public void onAppPrivateCommand(String action, Bundle data) {
        }

        public View onCreateOverlayView() {
            return null;
        }

        public void onUnblockContent(String rating) {
        }

        public void onTimeShiftPlay(Uri recordedProgramUri) {
        }

        public void pause() {
        }

        public void resume() {
        }

        public void seekTo(long timeMs) {
        }

        public void setPlaybackParams(PlaybackParams params) {
        }

        /** Current playback position in ms for time shift. */
        public long getPosition() {
            // positionReporter sends this value when a subclass keeps no time-shift position;
            // getLiveEdge uses the same value.
            return Long.MIN_VALUE;
        }

        /** Earliest position in ms that can be played back in time shift. */
        public long getLiveEdge() {
            return Long.MIN_VALUE;
        }

        public void onStartRecording(Uri programUri) {
        }

        public void onStopRecording() {
        }

        // ---- Framework side of the hooks. ----

        final void release() {
            // Tracking stops and the queued reporter is removed first, so no position report is
            // posted after release. The overlay goes before the subclass frees its resources.
            // Last, the queue is emptied and the callback cleared under the lock, so reports made
            // afterwards are queued and not sent.
            positionTracking = false;
            mainHandler.removeCallbacks(positionReporter);
            removeOverlayView();
            releaseSession();
            synchronized (pendingRunnables) {
                pendingRunnables.clear();
                serverSession = null;
            }
        }

        final void enablePositionTracking(boolean enable) {
            positionTracking = enable;
            // Removing first means enabling twice still leaves a single report loop. The first
            // report is posted rather than run, so it arrives after the current message.
            mainHandler.removeCallbacks(positionReporter);
            if (enable) {
                mainHandler.post(positionReporter);
            }
        }

        final void createOverlayView(IBinder windowToken, Rect frame) {
            // Any earlier overlay is removed first, so at most one is attached. If the subclass
            // returns no view, or there is no window token, the session is left with no overlay.
            removeOverlayView();
            View view = onCreateOverlayView();
            if (view == null || windowToken == null) {
                return;
            }
            WindowManager windowManager = (WindowManager) sessionContext.getSystemService(Context.WINDOW_SERVICE);
            // Size and position come from the frame. For Rect(100, 50, 740, 410) the overlay is
            // 640 by 360 at x 100, y 50, anchored at start and top. It takes neither focus nor
            // touches and is transparent wherever the view does not draw.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    frame.right - frame.left, frame.bottom - frame.top, frame.left, frame.top,
                    WindowManager.LayoutParams.TYPE_APPLICATION_MEDIA_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSPARENT);
            params.gravity = Gravity.START | Gravity.TOP;
            // The client's window token attaches the media overlay to that window.
            params.token = windowToken;
            try {
                windowManager.addView(view, params);
                // The fields are set only after addView succeeds, so a failed add leaves nothing
                // to relayout or remove.
                overlayView = view;
                overlayParams = params;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        final void relayoutOverlayView(Rect frame) {
            if (overlayView == null || frame == null) {
                return;
            }
            // Edits the params object kept from createOverlayView, using the same frame
            // arithmetic: the width is right minus left and the height is bottom minus top.
            overlayParams.x = frame.left;
            overlayParams.y = frame.top;
            overlayParams.width = frame.right - frame.left;
            overlayParams.height = frame.bottom - frame.top;
            WindowManager windowManager = (WindowManager) sessionContext.getSystemService(Context.WINDOW_SERVICE);
            windowManager.updateViewLayout(overlayView, overlayParams);
        }

        final void removeOverlayView() {
            if (overlayView == null) {
                return;
            }
            WindowManager windowManager = (WindowManager) sessionContext.getSystemService(Context.WINDOW_SERVICE);
            try {
                windowManager.removeView(overlayView);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Cleared even when removeView throws, so the same view is never removed twice.
            overlayView = null;
            overlayParams = null;
        }
    }
}
