/*
 * Keeps per-user state for the app's TV inputs and their sessions, and passes calls between
 * clients and input-service sessions. BinderService receives client requests. createClientSession
 * records a SessionState under a fresh token and binds the input's service through one
 * ServiceState per component. Once the service is connected, createSessionInternalLocked asks it
 * for a session, and a SessionCallback reports the session back and forwards its events to the
 * client. All maps live in UserState and change only while lock is held; binder callbacks,
 * connection callbacks and death notices all take lock first. A service is unbound when its last
 * session goes.
 */
package com.galmetix.server.tv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.Surface;

import com.galmetix.media.tv.ITvInputService;
import com.galmetix.media.tv.InputChannel;
import com.galmetix.media.tv.ServerSession;
import com.galmetix.media.tv.TvInputClient;
import com.galmetix.media.tv.TvInputManager;
import com.galmetix.media.tv.TvInputManagerCallback;
import com.galmetix.media.tv.TvInputService;
import com.galmetix.media.tv.TvInputSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import tvinfo.TvTrackInfo;
import tvinput.TvInputInfo;

/**
 * The app's own TV input manager service. It keeps the inputs (the app's TV input services, found
 * by the SERVICE_INTERFACE action and updated by the services themselves), binds an input's
 * service when a client opens a session on it, and passes calls between the clients
 * (TvInputClient) and the sessions (TvInputSession / ServerSession). Everything lives in this
 * process; the binder interfaces keep the roles apart.
 */
public final class MyTvInputManagerService {
    /**
     * getInputState reports connected for any input in the map and disconnected otherwise; no
     * other state is reported.
     */
    public static final int INPUT_STATE_CONNECTED = 0;
    public static final int INPUT_STATE_DISCONNECTED = 2;

    /** The user every call is served for. */
    public static int currentUserId = 0;

    public final Context context;
    /**
     * Guards userStates and everything reached through each UserState, including the SessionState
     * and ServiceState objects.
     */
    public final Object lock = new Object();
    public final SparseArray<UserState> userStates = new SparseArray<>();
    /**
     * The object clients call; it reaches back into this service for lock and state.
     */
    public final BinderService binderService = new BinderService(this);

    public MyTvInputManagerService(Context context) {
        // Holds the application context when there is one, so bindService and unbindService in
        // this class always go through the same context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (lock) {
            // This constructor is the only place here that rebuilds the input list from the
            // package manager; after that, inputMap changes through updateTvInputInfo.
            buildTvInputListLocked(currentUserId);
        }
    }

    public UserState getUserStateLocked(int userId) {
        // Never returns null: an unseen user gets an empty UserState on first use and starts with
        // no inputs or sessions. SparseArray has no locking of its own, which is why callers hold
        // lock.
        UserState userState = userStates.get(userId);
        if (userState == null) {
            userState = new UserState();
            userStates.put(userId, userState);
        }
        return userState;
    }

    /** Adds an input for each TV input service of this package not yet known. */
    void buildTvInputListLocked(int userId) {
        UserState userState = getUserStateLocked(userId);
        // The query is limited to this package, so only the app's own services that declare the
        // action become inputs.
        Intent intent = new Intent(TvInputService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null) {
            return;
        }
        for (ResolveInfo ri : services) {
            if (ri.serviceInfo == null) {
                continue;
            }
            ComponentName component = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
            TvInputInfo info = new TvInputInfo.Builder(context, component).build();
            // An input already in the map keeps its info, so info pushed by updateTvInputInfo is
            // not overwritten by a rebuild; services that have gone away are not removed.
            if (!userState.inputMap.containsKey(info.getId())) {
                userState.inputMap.put(info.getId(), info);
            }
        }
    }

    /** Inputs, sessions, bound services and callbacks of one user. */
    public static final class UserState {
        /**
         * Insertion order is kept, so getTvInputList returns the inputs in the order they were
         * found.
         */
        public final Map<String, TvInputInfo> inputMap = new LinkedHashMap<>();
        /**
         * Keyed by the Binder token created in createClientSession, which is the handle the client
         * passes back on every call.
         */
        public final Map<IBinder, SessionState> sessionStateMap = new HashMap<>();
        /**
         * One entry per input-service component, shared by all of its sessions and removed when
         * its last session goes.
         */
        public final Map<ComponentName, ServiceState> serviceStateMap = new HashMap<>();
        public final RemoteCallbackList<TvInputManagerCallback> callbackList = new RemoteCallbackList<>();
        public final Set<String> blockedRatings = new HashSet<>();
        public boolean parentalControlsEnabled;
        /**
         * Only stored here; removeSessionStateLocked clears it when that session is removed.
         */
        public IBinder mainSessionToken;
    }

    /** One client session: who opened it, on which input, and the session once the service made it. */
    public final class SessionState implements IBinder.DeathRecipient {
        public final String inputId;
        public final ComponentName componentName;
        public final boolean isRecordingSession;
        public final TvInputClient client;
        /**
         * The client's own request number, sent back on every client callback so the client can
         * tell which of its requests an event belongs to.
         */
        public final int seq;
        public final int userId;
        public final IBinder sessionToken;
        /**
         * A random id sent to the service with the create request; it also names the InputChannel
         * and lets getClientPidLocked find the session.
         */
        public final String sessionId = UUID.randomUUID().toString();
        /**
         * Null until SessionCallback.onSessionCreated, and null again after the session's binder
         * dies; getSessionLocked rejects calls while it is null.
         */
        public TvInputSession session;
        public IBinder linkedSessionToken;
        /**
         * The callback made for the latest create request; it holds the InputChannel that is later
         * sent to the client.
         */
        public SessionCallback callback;

        SessionState(IBinder sessionToken, String inputId, ComponentName componentName, boolean isRecordingSession,
                TvInputClient client, int seq, int userId) {
            this.sessionToken = sessionToken;
            this.inputId = inputId;
            this.componentName = componentName;
            this.isRecordingSession = isRecordingSession;
            this.client = client;
            this.seq = seq;
            this.userId = userId;
        }

        @Override
        public void binderDied() {
            synchronized (lock) {
                // Cleared first so that removeSessionStateLocked does not try unlinkToDeath on the
                // dead binder.
                session = null;
                clearSessionAndNotifyClientLocked(this);
            }
        }
    }

    /** Binding to one input service, and the sessions waiting for it. */
    public final class ServiceState implements ServiceConnection {
        public final ComponentName component;
        public final int userId;
        /**
         * Tokens of the sessions using this service, including those still waiting for the binding
         * to connect.
         */
        public final List<IBinder> sessionTokens = new ArrayList<>();
        public ITvInputService service;
        /**
         * True from a successful bindService until the unbind in removeSessionStateLocked; while
         * it is true and service is null, a binding is in progress and new sessions only queue up.
         */
        public boolean bound;

        ServiceState(ComponentName component, int userId) {
            this.component = component;
            this.userId = userId;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (lock) {
                // When queryLocalInterface yields an ITvInputService (a binder living in this
                // process), it is called directly; otherwise calls go through Proxy2 over the raw
                // binder.
                IInterface local = binder.queryLocalInterface("com.galmetix.media.tv.ITvInputService");
                service = local instanceof ITvInputService ? (ITvInputService) local
                        : new ITvInputService.Stub.Proxy2(binder);
                UserState userState = getUserStateLocked(userId);
                // Iterates over a copy because a failed create removes the token from
                // sessionTokens, and removing the last token can also unbind; every queued session
                // is created now.
                for (IBinder token : new ArrayList<>(sessionTokens)) {
                    SessionState state = userState.sessionStateMap.get(token);
                    if (state != null && !createSessionInternalLocked(service, token)) {
                        removeSessionStateLocked(token, userId);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (lock) {
                // Every session of this service is lost: each one is cleared without unlinking,
                // its client is told it was released, and the last removal unbinds.
                service = null;
                UserState userState = getUserStateLocked(userId);
                for (IBinder token : new ArrayList<>(sessionTokens)) {
                    SessionState state = userState.sessionStateMap.get(token);
                    if (state != null) {
                        state.session = null;
                        clearSessionAndNotifyClientLocked(state);
                    }
                }
            }
        }
    }

    /**
     * Returns true once the create request has been sent; the session itself arrives later in
     * SessionCallback.onSessionCreated. On a RemoteException the client gets a null token here,
     * and the caller removes the state.
     */
    boolean createSessionInternalLocked(ITvInputService service, IBinder sessionToken) {
        SessionState state = getUserStateLocked(currentUserId).sessionStateMap.get(sessionToken);
        if (state == null) {
            return false;
        }
        // A new callback replaces any earlier one, and its InputChannel is named by the session
        // id.
        SessionCallback callback = new SessionCallback(state, new InputChannel(state.sessionId));
        state.callback = callback;
        try {
            if (state.isRecordingSession) {
                // Recording sessions are created without an input channel.
                service.createRecordingSession(callback, state.inputId, state.sessionId);
            } else {
                service.createSession(callback.channel, callback, state.inputId, state.sessionId);
            }
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            sendSessionTokenToClientLocked(state.client, state.inputId, null, null, state.seq);
            return false;
        }
    }

    /**
     * A null token and channel tell the client that creation failed; a client that cannot be
     * reached is only logged.
     */
    void sendSessionTokenToClientLocked(TvInputClient client, String inputId, IBinder token, InputChannel channel, int seq) {
        try {
            client.onSessionCreated(inputId, token, channel, seq);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void clearSessionAndNotifyClientLocked(SessionState state) {
        if (state.client != null) {
            try {
                // The client hears of the release before the state is removed; a client that
                // cannot be reached does not stop the removal.
                state.client.onSessionReleased(state.seq);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        removeSessionStateLocked(state.sessionToken, state.userId);
    }

    void removeSessionStateLocked(IBinder sessionToken, int userId) {
        UserState userState = getUserStateLocked(userId);
        // Checked before the lookup, so the main token is cleared even when the state is already
        // gone.
        if (sessionToken == userState.mainSessionToken) {
            userState.mainSessionToken = null;
        }
        SessionState state = userState.sessionStateMap.remove(sessionToken);
        if (state == null) {
            return;
        }
        if (state.session != null) {
            try {
                // A failed unlink is ignored, since the state is removed either way.
                state.session.asBinder().unlinkToDeath(state, 0);
            } catch (RuntimeException ignored) {
            }
        }
        ServiceState serviceState = userState.serviceStateMap.get(state.componentName);
        if (serviceState != null) {
            serviceState.sessionTokens.remove(sessionToken);
            // The service stays bound only while it has sessions.
            if (serviceState.sessionTokens.isEmpty() && serviceState.bound) {
                context.unbindService(serviceState);
                serviceState.bound = false;
                serviceState.service = null;
                // Dropping the ServiceState makes the next session on this input start a new
                // binding.
                userState.serviceStateMap.remove(state.componentName);
            }
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown token and IllegalStateException while
     * creation is pending. Neither is a RemoteException, so both pass out of the BinderService
     * calls, which only catch RemoteException.
     */
    TvInputSession getSessionLocked(IBinder sessionToken, int userId) {
        SessionState state = getUserStateLocked(userId).sessionStateMap.get(sessionToken);
        if (state == null) {
            throw new IllegalArgumentException("Session state not found for token " + sessionToken);
        }
        if (state.session == null) {
            throw new IllegalStateException("Session not yet created for token " + sessionToken);
        }
        return state.session;
    }

    /**
     * A non-null info means added or updated: a new input gets onInputAdded and then
     * onTvInputInfoUpdated, a known one only the update. A null info reports onInputRemoved.
     */
    void notifyInputStateChangedLocked(UserState userState, String inputId, boolean added, TvInputInfo info) {
        // beginBroadcast must be paired with finishBroadcast, and the finally block makes sure of
        // that even when a callback throws a runtime error.
        int n = userState.callbackList.beginBroadcast();
        try {
            for (int i = 0; i < n; i++) {
                try {
                    TvInputManagerCallback callback = userState.callbackList.getBroadcastItem(i);
                    if (info != null) {
                        if (added) {
                            callback.onInputAdded(inputId);
                        }
                        callback.onTvInputInfoUpdated(info);
                    } else {
                        callback.onInputRemoved(inputId);
                    }
                } catch (RemoteException e) {
                    // A callback that cannot be reached is logged, and the rest are still told.
                    e.printStackTrace();
                }
            }
        } finally {
            userState.callbackList.finishBroadcast();
        }
    }

    /**
     * Callback of one session inside the input service; passes each event to the session's client
     * with the client's sequence number. The client interface carries a recording's tuned event as
     * onChannelRetuned, its stopped event (with the recorded-program uri) as onRecordingStopped, its
     * errors as onError.
     */
    public final class SessionCallback extends ServerSession.Stub {
        public final SessionState state;
        public final InputChannel channel;

        SessionCallback(SessionState state, InputChannel channel) {
            this.state = state;
            this.channel = channel;
        }

        @Override
        public void onSessionCreated(TvInputSession session, IBinder hardwareSessionToken) {
            synchronized (lock) {
                // Compared by identity: if the token's state was removed before the service
                // answered, the late session is released at once and nothing is sent to the
                // client.
                if (getUserStateLocked(state.userId).sessionStateMap.get(state.sessionToken) != state) {
                    // The client released this session before it was created.
                    if (session != null) {
                        try {
                            session.release();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
                state.session = session;
                // A null session means the service could not create one; the state is dropped and
                // the client gets a null token.
                if (session == null) {
                    removeSessionStateLocked(state.sessionToken, state.userId);
                    sendSessionTokenToClientLocked(state.client, state.inputId, null, null, state.seq);
                    return;
                }
                try {
                    // Linking to death lets binderDied clear the session if the service's binder
                    // goes away.
                    session.asBinder().linkToDeath(state, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (RuntimeException ignored) {
                    // In-process binders cannot die separately.
                }
                // Only at this point does the client get its token and the input channel.
                sendSessionTokenToClientLocked(state.client, state.inputId, state.sessionToken, channel, state.seq);
            }
        }

        @Override
        public void onSessionEvent(String eventType, Bundle eventArgs) throws RemoteException {
            // Each event goes straight to the client together with its seq; the argument order
            // follows each client method.
            state.client.onSessionEvent(state.seq, eventArgs, eventType);
        }

        @Override
        public void onChannelRetuned(Uri channelUri) throws RemoteException {
            state.client.onChannelRetuned(channelUri, state.seq);
        }

        @Override
        public void onTracksChanged(List<TvTrackInfo> tracks) throws RemoteException {
            state.client.onTracksChanged(state.seq, tracks);
        }

        @Override
        public void onTrackSelected(int type, String trackId) throws RemoteException {
            state.client.onTrackSelected(type, state.seq, trackId);
        }

        @Override
        public void onVideoAvailable() throws RemoteException {
            state.client.onVideoAvailable(state.seq);
        }

        @Override
        public void onVideoUnavailable(int reason) throws RemoteException {
            // Only the sequence number reaches the client; the reason is not passed on.
            state.client.onVideoUnavailable(state.seq);
        }

        @Override
        public void onContentAllowed() throws RemoteException {
            // Content allowed and content blocked reach the client as session events:
            // "content_allowed" with empty args, and "content_blocked" with the rating under
            // "rating".
            Bundle args = new Bundle();
            state.client.onSessionEvent(state.seq, args, "content_allowed");
        }

        @Override
        public void onContentBlocked(String rating) throws RemoteException {
            Bundle args = new Bundle();
            args.putString("rating", rating);
            state.client.onSessionEvent(state.seq, args, "content_blocked");
        }

        @Override
        public void onTimeShiftStatusChanged(int status) throws RemoteException {
            state.client.onTimeShiftStatusChanged(status, state.seq);
        }

        @Override
        public void onTimeShiftStartPositionChanged(long timeMs) throws RemoteException {
            state.client.onTimeShiftStartPositionChanged(state.seq, timeMs);
        }

        @Override
        public void onTimeShiftCurrentPositionChanged(long timeMs) throws RemoteException {
            state.client.onTimeShiftCurrentPositionChanged(state.seq, timeMs);
        }

        @Override
        public void onTuned(Uri channelUri) throws RemoteException {
            state.client.onChannelRetuned(channelUri, state.seq);
        }

        @Override
        public void onRecordingStopped(Uri recordedProgramUri) throws RemoteException {
            state.client.onRecordingStopped(recordedProgramUri, state.seq);
        }

        @Override
        public void onError(int error) throws RemoteException {
            state.client.onError(error, state.seq);
        }
    }

    /**
     * The manager's binder: serves the TvInputManager transactions.
     */
    public static final class BinderService extends TvInputManager.TvInputManagerStub {
        public final MyTvInputManagerService service;

        public BinderService(MyTvInputManagerService service) {
            this.service = service;
        }

        /** Transaction 15: the process id of the client of a session, -1 when the session is unknown. */
        public int getClientPidLocked(String sessionId) {
            // Every client lives in this process, so a known session always yields this process's
            // id; this method does not take lock itself.
            for (SessionState state : service.getUserStateLocked(currentUserId).sessionStateMap.values()) {
                if (state.sessionId.equals(sessionId)) {
                    return Process.myPid();
                }
            }
            return -1;
        }

        private UserState user() {
            // Every transaction works on currentUserId; the userId arguments are not consulted.
            return service.getUserStateLocked(currentUserId);
        }

        @Override
        public ArrayList getTvInputList(int userId) {
            synchronized (service.lock) {
                // A copy, so later changes to inputMap do not show in the returned list.
                return new ArrayList<>(user().inputMap.values());
            }
        }

        @Override
        public TvInputInfo getTvInputInfo(int userId, String inputId) {
            synchronized (service.lock) {
                // Null for an input that is not in the map.
                return user().inputMap.get(inputId);
            }
        }

        /** Registers the input when it is new, else replaces its info; callbacks are told either way. */
        @Override
        public void updateTvInputInfo(int userId, TvInputInfo info) {
            // A null info is ignored, and no callback is told.
            if (info == null) {
                return;
            }
            synchronized (service.lock) {
                UserState userState = user();
                // Computed before the put, because after it the key is always present.
                boolean added = !userState.inputMap.containsKey(info.getId());
                userState.inputMap.put(info.getId(), info);
                service.notifyInputStateChangedLocked(userState, info.getId(), added, info);
            }
        }

        @Override
        public int getInputState(int userId, String inputId) {
            synchronized (service.lock) {
                return user().inputMap.containsKey(inputId) ? INPUT_STATE_CONNECTED : INPUT_STATE_DISCONNECTED;
            }
        }

        /** Transaction 4: content rating systems. The app's inputs declare none. */
        @Override
        public ArrayList getContentRatingSystemList(int userId) {
            return new ArrayList<>();
        }

        @Override
        public void registerCallback(TvInputManagerCallback callback, int userId) {
            synchronized (service.lock) {
                // callbacks are always kept for user 0, like unregisterCallback expects
                service.getUserStateLocked(0).callbackList.register(callback);
            }
        }

        @Override
        public boolean isParentalControlsEnabled(int userId) {
            synchronized (service.lock) {
                return user().parentalControlsEnabled;
            }
        }

        /** Transaction 8: turns parental controls on or off. */
        @Override
        public void setParentalControlsEnabled(int userId, boolean enable) {
            synchronized (service.lock) {
                user().parentalControlsEnabled = enable;
            }
        }

        /** Transaction 9: whether the flattened rating is blocked. */
        @Override
        public boolean isRatingBlocked(int userId, String rating) {
            synchronized (service.lock) {
                // An exact string match on the flattened rating; nothing here parses it.
                return user().blockedRatings.contains(rating);
            }
        }

        /** Transaction 10: the blocked ratings. */
        @Override
        public ArrayList getBlockedRatings(int userId) {
            synchronized (service.lock) {
                return new ArrayList<>(user().blockedRatings);
            }
        }

        /** Transaction 11: blocks a rating. */
        @Override
        public void addBlockedRating(int userId, String rating) {
            synchronized (service.lock) {
                // blockedRatings is a set, so blocking the same rating twice keeps one entry, and
                // removing a rating that is not there does nothing.
                user().blockedRatings.add(rating);
            }
        }

        /** Transaction 12: unblocks a rating. */
        @Override
        public void removeBlockedRating(int userId, String rating) {
            synchronized (service.lock) {
                user().blockedRatings.remove(rating);
            }
        }

        /** Transaction 13: opens a session; the client hears onSessionCreated with its token. */
        @Override
        public void createClientSession(TvInputClient client, String inputId, boolean isRecordingSession, int seq, int userId) {
            synchronized (service.lock) {
                UserState userState = user();
                TvInputInfo info = userState.inputMap.get(inputId);
                // An unknown input, or one without a component, fails at once with a null token,
                // and no state is recorded.
                if (info == null || info.component == null) {
                    service.sendSessionTokenToClientLocked(client, inputId, null, null, seq);
                    return;
                }
                // A new Binder serves only as a unique map key and as the client's handle for the
                // session.
                IBinder sessionToken = new android.os.Binder();
                SessionState state = service.new SessionState(sessionToken, inputId, info.component, isRecordingSession,
                        client, seq, currentUserId);
                // The state and the token are registered before any binding, so onServiceConnected
                // finds them.
                userState.sessionStateMap.put(sessionToken, state);
                ServiceState serviceState = userState.serviceStateMap.get(info.component);
                if (serviceState == null) {
                    serviceState = service.new ServiceState(info.component, currentUserId);
                    userState.serviceStateMap.put(info.component, serviceState);
                }
                serviceState.sessionTokens.add(sessionToken);
                // Three cases: the service is connected and the session is created now; a binding
                // is in progress and the token waits for onServiceConnected; or nothing is bound
                // and a binding starts. A failure in any case removes the state, and the client
                // gets a null token unless one was already sent.
                if (serviceState.service != null) {
                    if (!service.createSessionInternalLocked(serviceState.service, sessionToken)) {
                        service.removeSessionStateLocked(sessionToken, currentUserId);
                    }
                } else if (!serviceState.bound) {
                    Intent intent = new Intent(TvInputService.SERVICE_INTERFACE).setComponent(info.component);
                    // bindService returns at once; onServiceConnected arrives later and creates
                    // the queued sessions.
                    serviceState.bound = service.context.bindService(intent, serviceState, Context.BIND_AUTO_CREATE);
                    if (!serviceState.bound) {
                        service.removeSessionStateLocked(sessionToken, currentUserId);
                        service.sendSessionTokenToClientLocked(client, inputId, null, null, seq);
                    }
                }
            }
        }

        @Override
        public void releaseSession(IBinder sessionToken, int userId) {
            synchronized (service.lock) {
                // An unknown or already released token is ignored, so releasing twice does nothing
                // more.
                SessionState state = user().sessionStateMap.get(sessionToken);
                if (state == null) {
                    return;
                }
                try {
                    if (state.session != null) {
                        state.session.release();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    // Runs in finally, so the state is removed, and the service possibly unbound,
                    // even when the session's release fails.
                    service.removeSessionStateLocked(sessionToken, currentUserId);
                }
            }
        }

        /** Transaction 16: makes the session the main one (the one that gets the main picture). */
        @Override
        public void setMainSession(IBinder sessionToken, int userId) {
            synchronized (service.lock) {
                // The token is not checked against sessionStateMap, so any token is accepted.
                user().mainSessionToken = sessionToken;
            }
        }

        @Override
        public void setSurface(IBinder sessionToken, Surface surface, int userId) {
            synchronized (service.lock) {
                try {
                    // The pattern for every forwarding call below: getSessionLocked resolves the
                    // token under lock, a RemoteException from the session is only logged, and an
                    // unknown or pending token throws out to the caller.
                    service.getSessionLocked(sessionToken, currentUserId).setSurface(surface);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /** Transaction 18: the surface changed (format, width, height). */
        @Override
        public void dispatchSurfaceChanged(IBinder sessionToken, int format, int width, int height, int userId) {
            synchronized (service.lock) {
                try {
                    service.getSessionLocked(sessionToken, currentUserId).dispatchSurfaceChanged(format, width, height);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void setStreamVolume(IBinder sessionToken, float volume, int userId) {
            synchronized (service.lock) {
                try {
                    service.getSessionLocked(sessionToken, currentUserId).setStreamVolume(volume);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void tune(IBinder sessionToken, Uri channelUri, Bundle params, int userId) {
            synchronized (service.lock) {
                try {
                    // The params go to the session unchanged; the session's onTuned then reaches
                    // the client as onChannelRetuned.
                    service.getSessionLocked(sessionToken, currentUserId).tune(channelUri, params);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /** Transaction 21: captions on or off. */
        @Override
        public void setCaptionEnabled(IBinder sessionToken, boolean enabled, int userId) {
            synchronized (service.lock) {
                try {
                    service.getSessionLocked(sessionToken, currentUserId).setCaptionEnabled(enabled);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void sendAppPrivateCommand(IBinder sessionToken, String action, Bundle data, int userId) {
            synchronized (service.lock) {
                try {
                    // The session method takes data before action, the reverse of this
                    // transaction's order.
                    service.getSessionLocked(sessionToken, currentUserId).appPrivateCommand(data, action);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /** Transaction 22: selects a track (session token, track type, track id). */
        @Override
        public void selectTrack(IBinder sessionToken, int type, String trackId, int userId) {
            synchronized (service.lock) {
                try {
                    service.getSessionLocked(sessionToken, currentUserId).selectTrack(type, trackId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /** Transaction 24: shows the session's overlay view in the window of the token. */
        @Override
        public void createOverlayView(IBinder sessionToken, IBinder windowToken, Rect frame, int userId) {
            synchronized (service.lock) {
                try {
                    service.getSessionLocked(sessionToken, currentUserId).createOverlayView(windowToken, frame);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /** Transaction 25: moves the overlay view. */
        @Override
        public void relayoutOverlayView(IBinder sessionToken, Rect frame, int userId) {
            synchronized (service.lock) {
                try {
                    service.getSessionLocked(sessionToken, currentUserId).relayoutOverlayView(frame);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /** Transaction 26: removes the overlay view. */
        @Override
        public void removeOverlayView(IBinder sessionToken, int userId) {
            synchronized (service.lock) {
                try {
                    service.getSessionLocked(sessionToken, currentUserId).removeOverlayView();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /** Transaction 27: unblocks content blocked for the flattened rating. */
        @Override
        public void unblockContent(IBinder sessionToken, String rating, int userId) {
            synchronized (service.lock) {
                try {
                    service.getSessionLocked(sessionToken, currentUserId).unblockContent(rating);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /** Transaction 28: plays a recorded program in time shift. */
        @Override
        public void timeShiftPlay(IBinder sessionToken, Uri recordedProgramUri, int userId) {
            synchronized (service.lock) {
                try {
                    service.getSessionLocked(sessionToken, currentUserId).timeShiftPlay(recordedProgramUri);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /** Transaction 29: pauses time shift. */
        @Override
        public void timeShiftPause(IBinder sessionToken, int userId) {
            synchronized (service.lock) {
                try {
                    service.getSessionLocked(sessionToken, currentUserId).timeShiftPause();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /** Transaction 30: resumes time shift. */
        @Override
        public void timeShiftResume(IBinder sessionToken, int userId) {
            synchronized (service.lock) {
                try {
                    service.getSessionLocked(sessionToken, currentUserId).timeShiftResume();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void seekTimeShift(IBinder sessionToken, long timeMs, int userId) {
            synchronized (service.lock) {
                try {
                    service.getSessionLocked(sessionToken, currentUserId).timeShiftSeekTo(timeMs);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void setPlaybackParams(IBinder sessionToken, PlaybackParams params, int userId) {
            synchronized (service.lock) {
                try {
                    service.getSessionLocked(sessionToken, currentUserId).timeShiftSetPlaybackParams(params);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /** Transaction 33: turns time-shift position reports on or off. */
        @Override
        public void timeShiftEnablePositionTracking(IBinder sessionToken, boolean enable, int userId) {
            synchronized (service.lock) {
                try {
                    service.getSessionLocked(sessionToken, currentUserId).timeShiftEnablePositionTracking(enable);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /** Transaction 43: makes a channel browsable. Channels of the app's inputs already are. */
        @Override
        public void requestBrowsable(Uri channelUri, int userId) {
        }

        @Override
        public void startRecording(IBinder sessionToken, Uri programUri, Bundle params, int userId) {
            synchronized (service.lock) {
                try {
                    service.getSessionLocked(sessionToken, currentUserId).startRecording(programUri, params);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /** Transaction 35: stops recording. */
        @Override
        public void stopRecording(IBinder sessionToken, int userId) {
            synchronized (service.lock) {
                try {
                    service.getSessionLocked(sessionToken, currentUserId).stopRecording();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
