/*
 * Acts as the app-side client of the TV input manager. The constructor registers a ManagerCallback
 * and fills inputStates from the manager's list; that callback then keeps the map current and
 * posts each change to every registered TvInputCallback on its own handler. createSession gives
 * each request a sequence number and stores a HostHandler under it. The manager's replies reach
 * HostClient carrying that number, and HostClient looks up the record and posts the matching
 * SessionCallback call to the record's handler. A successful reply yields a HostSession whose
 * methods send its token to the manager; release, or a released event, clears the token and the
 * record.
 */
package com.galmetix.media.tv;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.Surface;

import com.galmetix.server.tv.MyTvInputManagerService;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import tvinfo.TvTrackInfo;
import tvinput.TvInputInfo;

/**
 * App-side client of the TV input manager service: opens sessions on inputs, relays their events
 * to each session's SessionCallback on that callback's handler, and tells registered
 * TvInputCallbacks about inputs being added, removed or changing state.
 */
public final class TvInputServiceHost {
    /** Guards activeSession, the session of the view currently playing the main picture. */
    public static final Object LOCK = new Object();
    /**
     * A shared empty reference, so activeSession starts non-null and readers can call get()
     * directly; get() on it returns null.
     */
    public static final WeakReference<Object> NONE = new WeakReference<>(null);
    public static WeakReference<Object> activeSession = NONE;

    /** The manager service. The three names are used by different callers for the one binder. */
    public final TvInputManager service;
    public final TvInputManager client;
    public final TvInputManager binder;
    public final int userId;
    /**
     * Guards inputStates and callbackHolders. The manager callback walks the holder list under it,
     * so no holder can be removed mid-iteration.
     */
    public final Object lock = new Object();
    /** Last known state of each input, kept up to date by the manager callback. */
    public final Map<String, Integer> inputStates = new HashMap<>();
    public final LinkedList<InfoCallbackHolder> callbackHolders = new LinkedList<>();
    /**
     * Maps each createSession sequence number to its record. Binder threads read it, always under
     * its own monitor rather than lock.
     */
    public final SparseArray<HostHandler> sessionHandlers = new SparseArray<>();
    public final ManagerCallback managerCallback = new ManagerCallback(this);
    public final HostClient hostClient = new HostClient();
    /**
     * Read and incremented under the sessionHandlers lock, so concurrent createSession calls get
     * distinct numbers starting at 0.
     */
    public int nextSeq;
    /** This app's own input id (its flattened TV input service component). */
    public String inputId;

    public TvInputServiceHost(TvInputManager service, int userId) {
        this.service = service;
        this.client = service;
        this.binder = service;
        this.userId = userId;
        try {
            // Registering before reading the list means an input added in between still reaches
            // managerCallback. A RemoteException is rethrown unchecked, so construction fails
            // outright.
            service.registerCallback(managerCallback, userId);
            for (Object info : service.getTvInputList(userId)) {
                String id = ((TvInputInfo) info).getId();
                // Each listed input starts with the state the manager reports for it at this
                // moment.
                inputStates.put(id, service.getInputState(userId, id));
            }
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public void setInputId(String inputId) {
        this.inputId = inputId;
    }

    /** Same as setInputId: the input id is the flattened component of the input service. */
    public void setInputComponent(String componentName) {
        this.inputId = componentName;
    }

    public List<TvInputInfo> getTvInputList() {
        try {
            // Asks the manager on every call; inputStates is neither read nor updated here.
            return service.getTvInputList(userId);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public int getInputState(String inputId) {
        synchronized (lock) {
            Integer state = inputStates.get(inputId);
            // An input with no known state, including one removed since, reads as disconnected.
            return state == null ? MyTvInputManagerService.INPUT_STATE_DISCONNECTED : state;
        }
    }

    public void registerCallback(TvInputCallback callback, Handler handler) {
        synchronized (lock) {
            // The same callback may be added more than once, each time with its own handler;
            // unregisterCallback then drops every such holder.
            callbackHolders.add(new InfoCallbackHolder(callback, handler));
        }
    }

    public void unregisterCallback(TvInputCallback callback) {
        synchronized (lock) {
            // Holders are matched by identity, not equals.
            callbackHolders.removeIf(holder -> holder.callback == callback);
        }
    }

    /**
     * Opens a playback or recording session on the input. The callback gets onConnected with the
     * session, or with null when it could not be made, on the given handler.
     */
    public void createSession(String inputId, boolean isRecordingSession, SessionCallback callback, Handler handler) {
        HostHandler record = new HostHandler(callback, handler);
        int seq;
        synchronized (sessionHandlers) {
            // Numbering and registering happen under one lock, so the record exists before the
            // manager can answer with that number.
            seq = nextSeq++;
            sessionHandlers.put(seq, record);
        }
        try {
            // The answer comes later on hostClient, tagged with seq; nothing is returned here.
            service.createClientSession(hostClient, inputId, isRecordingSession, seq, userId);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /** Listener of the input list. */
    public abstract static class TvInputCallback {
        public void onInputStateChanged(String inputId, int state) {
        }

        public void onInputAdded(String inputId) {
        }

        public void onInputRemoved(String inputId) {
        }

        public void onInputUpdated(String inputId) {
        }

        public void onTvInputInfoUpdated(TvInputInfo inputInfo) {
        }
    }

    /** A TvInputCallback with the handler its calls run on. */
    public static final class InfoCallbackHolder {
        public final TvInputCallback callback;
        public final Handler handler;

        public InfoCallbackHolder(TvInputCallback callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }
    }

    /** Receives the manager's input list changes and passes them to every holder. */
    public static final class ManagerCallback extends TvInputManagerCallback.TvInputManagerCallbackStub {
        public final TvInputServiceHost host;

        public ManagerCallback(TvInputServiceHost host) {
            this.host = host;
        }

        @Override
        public void onInputAdded(String inputId) {
            synchronized (host.lock) {
                // The input is recorded as connected before the holders are told, so a callback
                // that calls getInputState on its handler sees the new state.
                host.inputStates.put(inputId, MyTvInputManagerService.INPUT_STATE_CONNECTED);
                for (InfoCallbackHolder holder : host.callbackHolders) {
                    // Each holder's call runs later on its own handler; only the posting happens
                    // under the lock.
                    holder.handler.post(new InputAddedRunnable(holder, inputId));
                }
            }
        }

        @Override
        public void onInputRemoved(String inputId) {
            synchronized (host.lock) {
                // Once out of the map, the input reads as disconnected through getInputState.
                host.inputStates.remove(inputId);
                for (InfoCallbackHolder holder : host.callbackHolders) {
                    holder.handler.post(new InputRemovedRunnable(holder, inputId));
                }
            }
        }

        @Override
        public void onInputUpdated(String inputId) {
            synchronized (host.lock) {
                // Updates leave the state map untouched and only notify the holders.
                for (InfoCallbackHolder holder : host.callbackHolders) {
                    holder.handler.post(new InputUpdatedRunnable(holder, inputId));
                }
            }
        }

        @Override
        public void onTvInputInfoUpdated(TvInputInfo inputInfo) {
            synchronized (host.lock) {
                for (InfoCallbackHolder holder : host.callbackHolders) {
                    holder.handler.post(new TvInputInfoUpdateTask(holder, inputInfo));
                }
            }
        }
    }

    /**
     * Events of one session opened through this host. The recording client overrides them.
     */
    public abstract static class SessionCallback {
        /** The session was made (null: it could not be). */
        public void onConnected(HostSession hostSession) {
        }

        /** The session went away. */
        public void onDisconnected() {
        }

        /** Recording error: 0 unknown, 1 not enough space, 2 resource busy. */
        public void onState(int state) {
        }

        /** The session is tuned and ready. */
        public void onStart() {
        }

        /** A recording stopped; the uri is its recorded-program row. */
        public void onUri(Uri uri) {
        }

        /** Current time-shift position. */
        public void onPosition(long position) {
        }

        public void onEvent(String type, Bundle arguments) {
        }

        /** The session shows video. */
        public void onVideoAvailable() {
        }

        /** The session shows no video (tuning, buffering or an error). */
        public void onVideoUnavailable() {
        }

        public void onTracksChanged(List<TvTrackInfo> tracks) {
        }

        /** A track of the type (0 audio, 1 video, 2 subtitle) was selected; null id for none. */
        public void onTrackSelected(int type, String trackId) {
        }
    }

    /** A SessionCallback, the handler it runs on and its session once made. */
    public static final class HostHandler {
        public final SessionCallback sessionCallback;
        public final Handler handler;
        /**
         * Set on a binder thread when the manager reports success, and read by onSessionReleased
         * to clear the token.
         */
        public HostSession session;

        public HostHandler(SessionCallback sessionCallback, Handler handler) {
            this.sessionCallback = sessionCallback;
            // A null handler falls back to the main looper, so callbacks registered without one
            // run on the main thread.
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        void post(Runnable task) {
            handler.post(task);
        }
    }

    /** An open session: the calls go to the manager with the session token. */
    public static final class HostSession {
        public final TvInputManager manager;
        public final int userId;
        /**
         * Key of this session's record in host.sessionHandlers.
         */
        public final int seq;
        /**
         * Null once the session is released, either by release or by the manager's released event.
         * Every call below then returns without contacting the manager.
         */
        public IBinder sessionToken;
        public final TvInputServiceHost host;

        HostSession(TvInputServiceHost host, IBinder sessionToken, int seq) {
            this.host = host;
            this.manager = host.service;
            this.userId = host.userId;
            this.sessionToken = sessionToken;
            this.seq = seq;
        }

        public void tune(Uri channelUri, Bundle params) {
            if (sessionToken == null) {
                return;
            }
            try {
                // A RemoteException is rethrown unchecked to the caller; the same holds for every
                // call below.
                manager.tune(sessionToken, channelUri, params, userId);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }

        /** Starts the session on the channel (a recording session tunes to it). */
        public void start(Uri channelUri, Bundle params) {
            tune(channelUri, params);
        }

        /** Starts recording (the program uri may be null: then the tuned channel is recorded). */
        public void startRecording(Uri programUri, Bundle params) {
            // Like every call on this class, this does nothing once the token is gone.
            if (sessionToken == null) {
                return;
            }
            try {
                manager.startRecording(sessionToken, programUri, params, userId);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }

        public void setSurface(Surface surface) {
            if (sessionToken == null) {
                return;
            }
            try {
                manager.setSurface(sessionToken, surface, userId);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }

        public void dispatchSurfaceChanged(int format, int width, int height) {
            if (sessionToken == null) {
                return;
            }
            try {
                manager.dispatchSurfaceChanged(sessionToken, format, width, height, userId);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }

        /** Makes this the session of the main picture (transaction 16). */
        public void setMain() {
            if (sessionToken == null) {
                return;
            }
            try {
                manager.setMainSession(sessionToken, userId);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }

        /** Shows the session's overlay view over the frame of the window (transaction 24). */
        public void createOverlayView(IBinder windowToken, Rect frame) {
            if (sessionToken == null) {
                return;
            }
            try {
                manager.createOverlayView(sessionToken, windowToken, frame, userId);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }

        /** Moves the overlay view to the frame (transaction 25). */
        public void relayoutOverlayView(Rect frame) {
            if (sessionToken == null) {
                return;
            }
            try {
                manager.relayoutOverlayView(sessionToken, frame, userId);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }

        /** Removes the overlay view (transaction 26). */
        public void removeOverlayView() {
            if (sessionToken == null) {
                return;
            }
            try {
                manager.removeOverlayView(sessionToken, userId);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }

        /** Selects a track of the type; a null id clears the selection (transaction 22). */
        public void selectTrack(int type, String trackId) {
            if (sessionToken == null) {
                return;
            }
            try {
                manager.selectTrack(sessionToken, type, trackId, userId);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }

        /** Stops recording. */
        public void stop() {
            if (sessionToken == null) {
                return;
            }
            try {
                // Transaction 35 is the manager's stop-recording call.
                manager.stopRecording(sessionToken, userId);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }

        public void release() {
            if (sessionToken == null) {
                return;
            }
            // The token is cleared only after the manager accepts the release; on a
            // RemoteException it stays set and the exception is rethrown.
            try {
                manager.releaseSession(sessionToken, userId);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
            sessionToken = null;
            // With the record removed, later events for this seq, including onSessionReleased,
            // find nothing and are dropped, so onDisconnected is not posted after a release the
            // client made itself.
            synchronized (host.sessionHandlers) {
                host.sessionHandlers.remove(seq);
            }
        }
    }

    /**
     * Receives the manager's session events and runs them on each session's handler. Transport
     * of the recording events: tuned comes as onChannelRetuned, recording stopped as
     * onRecordingStopped (with the recorded-program uri) and recording errors as onError.
     */
    public final class HostClient extends TvInputClient.TvInputClientStub {
        private HostHandler record(int seq) {
            // Uses the same lock createSession registers under. It returns null for an unknown or
            // removed number, and the event is then dropped.
            synchronized (sessionHandlers) {
                return sessionHandlers.get(seq);
            }
        }

        @Override
        public void onSessionCreated(String inputId, IBinder token, InputChannel channel, int seq) {
            HostHandler record = record(seq);
            // A reply for a number with no record, such as one already released, is ignored.
            if (record == null) {
                return;
            }
            HostSession session = null;
            // A null token means creation failed: the record is removed and onConnected receives
            // null. Otherwise the record keeps the new session for later events.
            if (token != null) {
                session = new HostSession(TvInputServiceHost.this, token, seq);
                record.session = session;
            } else {
                synchronized (sessionHandlers) {
                    sessionHandlers.remove(seq);
                }
            }
            record.post(new ConnectTask(record, session));
        }

        @Override
        public void onSessionReleased(int seq) {
            HostHandler record;
            // Lookup and removal happen under one lock, so only one path can remove and disconnect
            // a given record.
            synchronized (sessionHandlers) {
                record = sessionHandlers.get(seq);
                sessionHandlers.remove(seq);
            }
            if (record != null) {
                if (record.session != null) {
                    // Clearing the token makes the client's HostSession stop sending calls for a
                    // session that no longer exists.
                    record.session.sessionToken = null;
                }
                record.post(new DisconnectTask(record));
            }
        }

        @Override
        public void onChannelRetuned(Uri channelUri, int seq) {
            // Every event below follows the same pattern of look up, then post to the record's
            // handler; nothing is delivered for a number without a record.
            HostHandler record = record(seq);
            if (record != null) {
                record.post(new PipSupport(record, channelUri));
            }
        }

        @Override
        public void onRecordingStopped(Uri recordedProgramUri, int seq) {
            HostHandler record = record(seq);
            if (record != null) {
                record.post(new UriTask(record, recordedProgramUri));
            }
        }

        @Override
        public void onError(int error, int seq) {
            HostHandler record = record(seq);
            if (record != null) {
                record.post(new StateTask(record, error));
            }
        }

        @Override
        public void onTimeShiftCurrentPositionChanged(int seq, long position) {
            HostHandler record = record(seq);
            if (record != null) {
                record.post(new LivePositionTask(record, position));
            }
        }

        @Override
        public void onSessionEvent(int seq, Bundle eventArgs, String eventType) {
            final HostHandler record = record(seq);
            if (record != null) {
                // The lambda captures the record, so the callback registered at createSession
                // still runs even if the record is removed before the task does.
                record.post(() -> record.sessionCallback.onEvent(eventType, eventArgs));
            }
        }

        @Override
        public void onBroadcastInfoChanged(int infoSize, String infoJson) {
        }

        /** Carries a selected track: the track type and its id. */
        @Override
        public void onTrackSelected(int type, int seq, String trackId) {
            final HostHandler record = record(seq);
            if (record != null) {
                record.post(() -> record.sessionCallback.onTrackSelected(type, trackId));
            }
        }

        @Override
        public void onTimeShiftStatusChanged(int timeShiftStatus, int seq) {
        }

        @Override
        public void onVideoAvailable(int seq) {
            final HostHandler record = record(seq);
            if (record != null) {
                // The method reference binds sessionCallback when the event arrives, not when it
                // runs.
                record.post(record.sessionCallback::onVideoAvailable);
            }
        }

        @Override
        public void onVideoUnavailable(int seq) {
            final HostHandler record = record(seq);
            if (record != null) {
                record.post(record.sessionCallback::onVideoUnavailable);
            }
        }

        @Override
        public void onVideoSizeChanged(int videoWidth, int videoHeight) {
        }

        @Override
        public void onLayoutSurface(int left, int top, int right, int bottom, int seq) {
        }

        @Override
        public void onTracksChanged(int seq, List<TvTrackInfo> tracks) {
            final HostHandler record = record(seq);
            if (record != null) {
                // The list is passed on as received from the binder, without a copy.
                record.post(() -> record.sessionCallback.onTracksChanged(tracks));
            }
        }

        @Override
        public void onTimeShiftStartPositionChanged(int seq, long position) {
        }

        @Override
        public void onContentBlocked(Uri channelUri, int seq) {
        }
    }
}
