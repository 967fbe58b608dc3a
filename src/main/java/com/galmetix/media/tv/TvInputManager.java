/*
 * Defines a Binder remote-call contract for a TV input service, together with both ends of it.
 * Callers hold a TvInputManagerProxy. It packs each method's arguments into a Parcel behind an
 * interface token and sends them with a numbered transaction code. TvInputManagerStub.onTransact
 * reads the same fields in the same order and calls the matching abstract method on the concrete
 * stub. Several codes have no interface method and are handled inline: onTransact casts itself to
 * MyTvInputManagerService.BinderService and works on user 0's state under the service lock. Both
 * ends must agree on every code, on the field order and on the 1/0 presence flag written before
 * each nullable Parcelable.
 */
package com.galmetix.media.tv;

import android.content.Intent;
import android.graphics.Rect;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Surface;

import com.galmetix.server.tv.MyTvInputManagerService;

import java.util.ArrayList;

import tvinput.TvHardwareInfo;
import tvinput.TvInputHardware;
import tvinput.TvInputHardwareCallback;
import tvinput.TvInputInfo;
import tvinput.TvStreamConfig;

/**
 * Every method throws RemoteException because, through the proxy, each call is a blocking Binder
 * transaction that can fail in transport or carry back an exception raised on the serving side.
 * Most methods take userId as a plain argument. The stub passes on whatever value the caller wrote
 * without checking it against the calling process.
 */
public interface TvInputManager extends IInterface {
    /**
     * Returned as a raw ArrayList. The stub writes it with writeTypedList and the proxy rebuilds
     * it with TvInputInfo.CREATOR, so the implementation's elements must be TvInputInfo
     * parcelables.
     */
    ArrayList getTvInputList(int userId) throws RemoteException;

    /**
     * On the wire inputId goes before userId, the reverse of this parameter list. A null result
     * travels as a single 0 int and reaches the caller as null.
     */
    TvInputInfo getTvInputInfo(int userId,String inputId) throws RemoteException;

    /**
     * A null pInfo is allowed: the proxy writes a 0 flag instead of the object, and the stub hands
     * null to the implementation.
     */
    void updateTvInputInfo(int userId,TvInputInfo pInfo) throws RemoteException;

    int getInputState(int userId,String inputId) throws RemoteException;

    ArrayList getContentRatingSystemList(int userId) throws RemoteException;

    /**
     * Only the callback's binder crosses the process boundary, and the stub turns it back into a
     * local object or a proxy. There is no matching unregister method in this interface; removal
     * goes through a separate transaction code handled inside the stub.
     */
    void registerCallback(TvInputManagerCallback callback,int userId) throws RemoteException;

    /**
     * The answer crosses as an int, 1 for true and 0 for false.
     */
    boolean isParentalControlsEnabled(int userId) throws RemoteException;

    /**
     * On the wire enable is written before userId, the reverse of this parameter list; both ends
     * must keep that order.
     */
    void setParentalControlsEnabled(int userId,boolean enable) throws RemoteException;

    /**
     * rating is written before userId, and the boolean answer returns as 1 or 0.
     */
    boolean isRatingBlocked(int userId,String rating) throws RemoteException;

    /**
     * Sent with writeStringList and rebuilt with createStringArrayList, so the elements are
     * strings; a null list from the implementation reaches the caller as null.
     */
    ArrayList getBlockedRatings(int userId) throws RemoteException;

    void addBlockedRating(int userId,String rating) throws RemoteException;

    void removeBlockedRating(int userId,String rating) throws RemoteException;

    /**
     * Wire order is client binder, input id, chainTrigger as 1/0, seq, then userId. Nothing is
     * returned directly to the caller.
     */
    void createClientSession(TvInputClient client, String input, boolean chainTrigger,int seq,int userId) throws RemoteException;

    /**
     * Sessions are named by an IBinder token rather than an id, and every session call below sends
     * that token first with writeStrongBinder.
     */
    void releaseSession(IBinder sessionToken, int userId) throws RemoteException;

    void setMainSession(IBinder sessionToken, int userId) throws RemoteException;

    /**
     * A null surface is sent as a 0 flag and reaches the implementation as null.
     */
    void setSurface(IBinder sessionToken, Surface surface, int userId) throws RemoteException;

    /**
     * format, width and height are sent as three ints in that order, with no range check on either
     * side.
     */
    void dispatchSurfaceChanged(IBinder sessionToken, int format, int width, int height, int userId) throws RemoteException;

    /**
     * volume is sent as a float with no clamping on either side.
     */
    void setStreamVolume(IBinder sessionToken, float volume,int userId) throws RemoteException;

    /**
     * channelUri and params each carry their own presence flag, so either may be null
     * independently of the other.
     */
    void tune(IBinder sessionToken, Uri channelUri, Bundle params,int userId) throws RemoteException;

    void setCaptionEnabled(IBinder sessionToken, boolean enabled, int userId) throws RemoteException;

    /**
     * action is sent as a plain string and data as an optional Bundle with its own flag.
     */
    void sendAppPrivateCommand(IBinder sessionToken, String action, Bundle data, int userId) throws RemoteException;

    /**
     * type precedes trackId on the wire, and both come after the session token.
     */
    void selectTrack(IBinder sessionToken, int type, String trackId,int userId) throws RemoteException;

    /**
     * Carries two binders, the session token and then the window token, followed by an optional
     * frame.
     */
    void createOverlayView(IBinder sessionToken,IBinder windowToken,  Rect frame, int userId) throws RemoteException;

    void relayoutOverlayView(IBinder sessionToken, Rect frame, int userId) throws RemoteException;

    void removeOverlayView(IBinder sessionToken, int userId) throws RemoteException;

    /**
     * rating is written after the session token and before userId.
     */
    void unblockContent(IBinder sessionToken, String rating, int userId) throws RemoteException;

    void timeShiftResume(IBinder sessionToken, int userId) throws RemoteException;

    /**
     * recordedProgramUri may be null; it is flagged like every other optional Parcelable.
     */
    void timeShiftPlay(IBinder sessionToken, Uri recordedProgramUri, int userId) throws RemoteException;

    void timeShiftPause(IBinder sessionToken, int userId) throws RemoteException;

    /**
     * timeMs travels as a long, so the full 64-bit range survives the trip.
     */
    void seekTimeShift(IBinder sessionToken, long timeMs, int userId) throws RemoteException;

    /**
     * params is optional and flagged on the wire.
     */
    void setPlaybackParams(IBinder sessionToken,PlaybackParams params, int userId) throws RemoteException;

    /**
     * enable crosses as 1 or 0.
     */
    void timeShiftEnablePositionTracking(IBinder sessionToken, boolean enable, int userId) throws RemoteException;

    /**
     * Not tied to a session: the call sends only an optional Uri and userId.
     */
    void requestBrowsable(Uri channelUri,int userId) throws RemoteException;

    /**
     * Both programUri and param are optional and flagged separately.
     */
    void startRecording(IBinder sessionToken, Uri programUri, Bundle param, int userId) throws RemoteException;

    void stopRecording(IBinder sessionToken, int userId) throws RemoteException;

    /** Registers or updates an input; the name the input service's start-up tasks use. */
    default void registerInput(int userId, TvInputInfo info) throws RemoteException {
        // Both default methods only forward, so on a proxy they turn into a
        // TRANSACTION_updateTvInputInfo call and need no transaction code of their own.
        updateTvInputInfo(userId, info);
    }

    /** Same as updateTvInputInfo, with the argument order of registerInput. */
    default void updateInputInfo(int userId, TvInputInfo info) throws RemoteException {
        // Differs from registerInput only in name; any change to how updates are sent belongs in
        // updateTvInputInfo and applies to both.
        updateTvInputInfo(userId, info);
    }

    /**
     * Server side of the contract. The serving class extends this and implements the interface
     * methods. onTransact is final, so subclasses cannot change decoding, and every transaction
     * passes through the switch below. Cases that cast this to
     * MyTvInputManagerService.BinderService only work when the concrete subclass is that type; any
     * other subclass would fail those casts with ClassCastException.
     */
    public static abstract class TvInputManagerStub extends Binder implements TvInputManager {
        /**
         * The token the proxy writes and enforceInterface checks on every call; attachInterface
         * also registers under it. Both ends must use the identical string.
         */
        private static final String DESCRIPTOR = "com.galmetix.media.tv.ITvInputManager";
        /**
         * Transaction codes are offsets from IBinder.FIRST_CALL_TRANSACTION and form the wire
         * contract: a proxy and a stub built with different offsets would run the wrong case. They
         * are declared out of order, but the offsets 0 through 45 each appear exactly once; for
         * example, tune is offset 20.
         */
        static final int TRANSACTION_tune = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_timeShiftPause = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_sendAppPrivateCommand = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_setCaptionEnabled = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_relayoutOverlayView = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_setSurface = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_timeShiftEnablePositionTracking = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_seekTimeShift = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_updateTvInputInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
        /**
         * Offset 0, the first user-defined code.
         */
        static final int TRANSACTION_getTvInputList = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_dispatchSurfaceChanged = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_createOverlayView = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_getContentRatingSystemList = IBinder.FIRST_CALL_TRANSACTION + 4;
        /**
         * No interface method uses this code; the stub answers it inline from the session table.
         */
        static final int TRANSACTION_getClientPid = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
        /**
         * Also handled only inline: registration goes through the interface, but removal does not.
         */
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_isParentalControlsEnabled = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setParentalControlsEnabled = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_isRatingBlocked = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getBlockedRatings = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_addBlockedRating = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_removeBlockedRating = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_createClientSession = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_releaseSession = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_setPlaybackParams = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_startRecording = IBinder.FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_getTvInputInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getInputState = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_unblockContent = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_timeShiftResume = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_timeShiftPlay = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_selectTrack = IBinder.FIRST_CALL_TRANSACTION + 22;
        /**
         * Offset 43 sits between sendNotifyIntent and setCecUse, so a new code must not reuse it.
         */
        static final int TRANSACTION_requestBrowsable = IBinder.FIRST_CALL_TRANSACTION + 43;
        static final int TRANSACTION_stopRecording = IBinder.FIRST_CALL_TRANSACTION + 35;
        static final int TRANSACTION_setMainSession = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_setStreamVolume = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_removeOverlayView = IBinder.FIRST_CALL_TRANSACTION + 26;
        /**
         * Offsets 36 to 42, 44 and 45 have neither an interface method nor a proxy method; only a
         * caller that builds the Parcel by hand can reach them.
         */
        static final int TRANSACTION_getDeviceList = IBinder.FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_acquireHardware = IBinder.FIRST_CALL_TRANSACTION + 37;
        static final int TRANSACTION_releaseHardware = IBinder.FIRST_CALL_TRANSACTION + 38;
        static final int TRANSACTION_getInputConfigList = IBinder.FIRST_CALL_TRANSACTION + 39;
        static final int TRANSACTION_captureFrame = IBinder.FIRST_CALL_TRANSACTION + 40;
        static final int TRANSACTION_isSingleSessionActive = IBinder.FIRST_CALL_TRANSACTION + 41;
        static final int TRANSACTION_sendNotifyIntent = IBinder.FIRST_CALL_TRANSACTION + 42;
        static final int TRANSACTION_setCecUse = IBinder.FIRST_CALL_TRANSACTION + 44;
        static final int TRANSACTION_setRole = IBinder.FIRST_CALL_TRANSACTION + 45;
        /**
         * Zero flags make every proxy call two-way and blocking, which is what lets readException
         * report a failure from the serving side. FLAG_ONEWAY would return at once with an empty
         * reply.
         */
        static final int NO_FLAGS = 0;

        public TvInputManagerStub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it in the same
            // process returns the object itself and callers can skip parceling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException  {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query without a token check, because that
                    // query carries no token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getTvInputList:
                {
                    // Rejects a Parcel whose leading token is not DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _data_userId = data.readInt();
                    ArrayList _result_listInfos = getTvInputList(_data_userId);
                    // writeNoException must come before the payload, because the proxy calls
                    // readException first and only then reads the result.
                    reply.writeNoException();
                    // writeTypedList records the size first, or -1 for a null list, and the proxy
                    // rebuilds the list with createTypedArrayList.
                    reply.writeTypedList(_result_listInfos);
                    return true;
                }
                case TRANSACTION_getTvInputInfo:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // inputId is read before userId, matching the proxy's write order even though
                    // the method takes userId first.
                    String _data_strInputId = data.readString();
                    int _data_userId = data.readInt();
                    TvInputInfo _result_info = getTvInputInfo(_data_userId,_data_strInputId);
                    reply.writeNoException();
                    if (_result_info != null)
                    {
                        // A leading 1 tells the proxy that an object follows; a 0 on its own means
                        // null. The write flag 1 is PARCELABLE_WRITE_RETURN_VALUE, which marks
                        // this as a return value.
                        reply.writeInt(1);
                        _result_info.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_updateTvInputInfo:
                {
                    data.enforceInterface(DESCRIPTOR);
                    TvInputInfo info = null;
                    // A nonzero flag means a TvInputInfo follows; with 0, info stays null and
                    // userId is the next int.
                    if (0 != data.readInt()) {
                        info = TvInputInfo.CREATOR.createFromParcel(data);
                    }
                    int _data_userId = data.readInt();
                    updateTvInputInfo(_data_userId,info);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getInputState:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _data_strInputId = data.readString();
                    int _data_userId = data.readInt();
                    getInputState(_data_userId,_data_strInputId);
                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                }
                case TRANSACTION_getContentRatingSystemList:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _data_userId = data.readInt();
                    ArrayList _result_ratingSystems = getContentRatingSystemList(_data_userId);
                    reply.writeNoException();
                    reply.writeTypedList(_result_ratingSystems);
                    return true;
                }
                case TRANSACTION_registerCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    TvInputManagerCallback cb = null;
                    // A null binder leaves cb null, and that null is passed on to
                    // registerCallback.
                    IBinder cb_ = data.readStrongBinder();
                    if(cb_ != null) {
                        // In the same process the lookup returns the callback object itself;
                        // otherwise the binder is wrapped in a proxy that forwards each callback
                        // over Binder.
                        IInterface cb_1 = cb_.queryLocalInterface("com.galmetix.media.tv.ITvInputManagerCallback");
                        if(cb_1 != null && cb_1 instanceof TvInputManagerCallback ) {
                            cb = (TvInputManagerCallback)cb_1;
                        }else {
                            cb = new TvInputManagerCallback.TvInputManagerCallbackStub.TvInputManagerCallbackProxy(cb_);
                        }
                    }
                    // userId comes after the binder, the order in which the proxy writes it.
                    int _data_userId = data.readInt();
                    registerCallback(cb,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    TvInputManagerCallback cb = null;
                    IBinder cb_ = data.readStrongBinder();
                    if(cb_ != null) {
                        IInterface cb_1 = cb_.queryLocalInterface("com.galmetix.media.tv.ITvInputManagerCallback");
                        if(cb_1 != null && cb_1 instanceof TvInputManagerCallback ) {
                            cb = (TvInputManagerCallback)cb_1;
                        }else {
                            cb = new TvInputManagerCallback.TvInputManagerCallbackStub.TvInputManagerCallbackProxy(cb_);
                        }
                    }
                    // The userId field is read only to move the Parcel position past it; the
                    // removal below does not use it.
                    data.readInt();
                    // Reaches the service object through the concrete subclass so it can touch
                    // user state directly.
                    MyTvInputManagerService.BinderService binderService = (MyTvInputManagerService.BinderService) this;
                    MyTvInputManagerService service = binderService.service;
                    Binder.getCallingPid();
                    Binder.getCallingUid();
                    // Clearing the caller's identity makes the work in this block run as the
                    // serving process. The finally restores it even if unregister throws, so later
                    // code on this thread is not left with the wrong identity.
                    long binderIdentity = Binder.clearCallingIdentity();
                    try {
                        // service.lock guards the user-state table; the other inline cases take
                        // the same lock around getUserStateLocked.
                        synchronized (service.lock) {
                            // callbacks are always kept for user 0
                            service.getUserStateLocked(0).callbackList.unregister(cb);
                        }
                    } finally {
                        Binder.restoreCallingIdentity(binderIdentity);
                    }
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isParentalControlsEnabled:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _data_userId = data.readInt();
                    boolean _result_IsEnable = isParentalControlsEnabled(_data_userId);
                    reply.writeNoException();
                    // The boolean crosses as an int: 1 for true, 0 for false.
                    reply.writeInt((_result_IsEnable?1:0));
                    return true;
                }
                case TRANSACTION_setParentalControlsEnabled:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int decodes as true, so 2 or -1 also enable parental controls.
                    boolean _data_enable = (0!=data.readInt())?true:false;
                    int _data_userId = data.readInt();
                    setParentalControlsEnabled(_data_userId,_data_enable);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isRatingBlocked:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Rating first, then userId, matching the proxy.
                    String _data_rating = data.readString();
                    int _data_userId = data.readInt();
                    boolean _result_isBlocked = isRatingBlocked(_data_userId,_data_rating);
                    reply.writeNoException();
                    reply.writeInt((_result_isBlocked?1:0));
                    return true;
                }
                case TRANSACTION_getBlockedRatings:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _data_userId = data.readInt();
                    ArrayList _result_blockedRatings = getBlockedRatings(_data_userId);
                    reply.writeNoException();
                    // Written with writeStringList to pair with createStringArrayList in the
                    // proxy.
                    reply.writeStringList(_result_blockedRatings);
                    return true;
                }
                case TRANSACTION_addBlockedRating:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _data_rating = data.readString();
                    int _data_userId = data.readInt();
                    addBlockedRating(_data_userId,_data_rating);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeBlockedRating:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _data_rating = data.readString();
                    int _data_userId = data.readInt();
                    removeBlockedRating(_data_userId,_data_rating);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_createClientSession:
                {
                    data.enforceInterface(DESCRIPTOR);
                    TvInputClient client = null;
                    // Same local-or-proxy unwrapping as registerCallback, but against the client's
                    // descriptor; a null binder passes a null client.
                    IBinder cb_ = data.readStrongBinder();
                    if(cb_ != null) {
                        IInterface cb_1 = cb_.queryLocalInterface("com.galmetix.media.tv.ITvInputClient");
                        if(cb_1 != null && cb_1 instanceof TvInputClient ) {
                            client = (TvInputClient)cb_1;
                        }else {
                            client = new TvInputClient.TvInputClientStub.TvInputClientProxy(cb_);
                        }
                    }
                    // The remaining fields follow the proxy's order: input id, chainTrigger as an
                    // int, seq, userId.
                    String _data_strInputId = data.readString();
                    // Nonzero means true.
                    boolean _data_chainTrigger = (0!=data.readInt())?true:false;
                    int _data_seq = data.readInt();
                    int _data_userId = data.readInt();
                    createClientSession(client,_data_strInputId,_data_chainTrigger,_data_seq,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_releaseSession:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The session token is the binder itself; the stub passes it on without
                    // checking that it names a live session.
                    IBinder _data_sessionToken = data.readStrongBinder();
                    int _data_userId = data.readInt();
                    releaseSession(_data_sessionToken,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getClientPid:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // This request carries a session id string and no userId, unlike the interface
                    // calls.
                    String _data_sessionId = data.readString();
                    MyTvInputManagerService.BinderService binderService = (MyTvInputManagerService.BinderService) this;
                    // Identity is cleared for the lookup and restored in finally; the result is
                    // written only after the lock is released.
                    long binderIdentity = Binder.clearCallingIdentity();
                    int _result_pid;
                    try {
                        synchronized (binderService.service.lock) {
                            // Called with service.lock held, like the other ...Locked calls in the
                            // inline cases.
                            _result_pid = binderService.getClientPidLocked(_data_sessionId);
                        }
                    } finally {
                        Binder.restoreCallingIdentity(binderIdentity);
                    }
                    reply.writeNoException();
                    // The pid travels as a plain int.
                    reply.writeInt(_result_pid);
                    return true;
                }
                case TRANSACTION_setMainSession:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _data_sessionToken = data.readStrongBinder();
                    int _data_userId = data.readInt();
                    setMainSession(_data_sessionToken,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSurface:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    Surface _data_su = null;
                    // The Surface is optional; a 0 flag leaves it null.
                    if (0 != data.readInt()) {
                        _data_su = Surface.CREATOR.createFromParcel(data);
                    }
                    // userId is read after the optional surface, so the flag must be consumed even
                    // when no surface follows.
                    int _data_userId = data.readInt();
                    setSurface(sessionToken,_data_su,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_dispatchSurfaceChanged:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    // format, width and height are read in that order as plain ints.
                    int _data_format = data.readInt();
                    int _data_width = data.readInt();
                    int _data_height = data.readInt();
                    int _data_userId = data.readInt();
                    dispatchSurfaceChanged(sessionToken,_data_format,_data_width,_data_height,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setStreamVolume:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    // Read with readFloat to match writeFloat on the proxy side.
                    float _data_volume = data.readFloat();
                    int _data_userId = data.readInt();
                    setStreamVolume(sessionToken,_data_volume,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_tune:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    Uri _data_Uri = null;
                    // Two independent presence flags, Uri first, then Bundle. Example: a proxy
                    // call with a Uri and no params writes 1, the Uri, 0, then userId.
                    if (0 != data.readInt()) {
                        _data_Uri = Uri.CREATOR.createFromParcel(data);
                    }
                    Bundle _data_params = null;
                    if (0 != data.readInt()) {
                        _data_params = Bundle.CREATOR.createFromParcel(data);
                    }
                    int _data_userId = data.readInt();
                    tune(sessionToken,_data_Uri,_data_params,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setCaptionEnabled:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    // Nonzero decodes as true.
                    boolean _data_enable = (0!=data.readInt())?true:false;
                    int _data_userId = data.readInt();
                    setCaptionEnabled(sessionToken,_data_enable,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_selectTrack:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    // The track type int precedes the track id string.
                    int type = data.readInt();
                    String _data_trackId = data.readString();
                    int _data_userId = data.readInt();
                    selectTrack(sessionToken,type,_data_trackId,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendAppPrivateCommand:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    // action is a plain string and may be null; only the Bundle has a presence
                    // flag.
                    String _data_action = data.readString();
                    Bundle _data_pdata = null;
                    if (0 != data.readInt()) {
                        _data_pdata = Bundle.CREATOR.createFromParcel(data);
                    }
                    int _data_userId = data.readInt();
                    sendAppPrivateCommand(sessionToken,_data_action,_data_pdata,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_createOverlayView:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    // Two binders are read back to back: the session token, then the window token.
                    IBinder windowToken = data.readStrongBinder();
                    Rect frame = null;
                    // Optional frame; a 0 flag leaves it null.
                    if (0 != data.readInt()) {
                        frame = Rect.CREATOR.createFromParcel(data);
                    }
                    int _data_userId = data.readInt();
                    createOverlayView(sessionToken,windowToken,frame,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_relayoutOverlayView:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    Rect frame = null;
                    if (0 != data.readInt()) {
                        frame = Rect.CREATOR.createFromParcel(data);
                    }
                    int _data_userId = data.readInt();
                    relayoutOverlayView(sessionToken,frame,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeOverlayView:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    int _data_userId = data.readInt();
                    removeOverlayView(sessionToken,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unblockContent:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    // Rating is read as a plain string after the token.
                    String _data_rating = data.readString();
                    int _data_userId = data.readInt();
                    unblockContent(sessionToken,_data_rating,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_timeShiftResume:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    int _data_userId = data.readInt();
                    timeShiftResume(sessionToken,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_timeShiftPlay:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    Uri uri = null;
                    // Optional recorded-program Uri; a 0 flag leaves it null.
                    if (0 != data.readInt()) {
                        uri = Uri.CREATOR.createFromParcel(data);
                    }
                    int _data_userId = data.readInt();
                    timeShiftPlay(sessionToken,uri,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_timeShiftPause:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    int _data_userId = data.readInt();
                    timeShiftPause(sessionToken,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_seekTimeShift:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    // Read as a long to keep the full 64-bit millisecond value.
                    long _data_timeMs = data.readLong();
                    int _data_userId = data.readInt();
                    seekTimeShift(sessionToken,_data_timeMs,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPlaybackParams:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    PlaybackParams playbackParams = null;
                    if (0 != data.readInt()) {
                        // PlaybackParams is optional and decoded with its own CREATOR.
                        playbackParams  = PlaybackParams.CREATOR.createFromParcel(data);
                    }
                    int _data_userId = data.readInt();
                    setPlaybackParams(sessionToken,playbackParams,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_timeShiftEnablePositionTracking:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    boolean _data_enabled = (0!=data.readInt())?true:false;
                    int _data_userId = data.readInt();
                    timeShiftEnablePositionTracking(sessionToken,_data_enabled,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestBrowsable:
                {
                    data.enforceInterface(DESCRIPTOR);
                    Uri uri = null;
                    // There is no session token here, so the Parcel starts with the Uri flag.
                    if (0 != data.readInt()) {
                        uri = Uri.CREATOR.createFromParcel(data);
                    }
                    int _data_userId = data.readInt();
                    requestBrowsable(uri,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startRecording:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    Uri uri = null;
                    if (0 != data.readInt()) {
                        uri = Uri.CREATOR.createFromParcel(data);
                    }
                    Bundle _data_origin = null;
                    // The Uri and the Bundle each carry their own flag, so either can be null.
                    if (0 != data.readInt()) {
                        _data_origin = Bundle.CREATOR.createFromParcel(data);
                    }
                    int _data_userId = data.readInt();
                    startRecording(sessionToken,uri,_data_origin,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopRecording:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder sessionToken = data.readStrongBinder();
                    int _data_userId = data.readInt();
                    stopRecording(sessionToken,_data_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDeviceList:
                {
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeTypedList(null);
                    return true;
                }
                case TRANSACTION_acquireHardware:
                {
                    data.enforceInterface(DESCRIPTOR);
                    data.readInt();
                    IBinder callbackBinder = data.readStrongBinder();
                    if (callbackBinder != null) {
                        IInterface iin = callbackBinder.queryLocalInterface("com.galmetix.media.tv.ITvInputHardwareCallback");
                        if (iin != null && iin instanceof TvInputHardwareCallback) {
                            TvInputHardwareCallback hardwareCallback = (TvInputHardwareCallback) iin;
                        }
                    }
                    if (data.readInt() != 0) {
                        TvInputInfo info = TvInputInfo.CREATOR.createFromParcel(data);
                    }
                    data.readInt();
                    data.readString();
                    data.readInt();
                    reply.writeNoException();
                    reply.writeStrongBinder(null);
                    return true;
                }
                case TRANSACTION_releaseHardware:
                {
                    data.enforceInterface(DESCRIPTOR);
                    data.readInt();
                    IBinder hardwareBinder = data.readStrongBinder();
                    if (hardwareBinder != null) {
                        IInterface iin = hardwareBinder.queryLocalInterface("com.galmetix.media.tv.ITvInputHardware");
                        if (iin != null && iin instanceof TvInputHardware) {
                            TvInputHardware hardware = (TvInputHardware) iin;
                        }
                    }
                    data.readInt();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getInputConfigList:
                {
                    data.enforceInterface(DESCRIPTOR);
                    data.readString();
                    data.readInt();
                    Binder.clearCallingIdentity();
                    Binder.getCallingUid();
                    Binder.getCallingPid();
                    reply.writeNoException();
                    reply.writeTypedList(null);
                    return true;
                }
                case TRANSACTION_captureFrame:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _data_strInputId = data.readString();
                    if (data.readInt() != 0) {
                        Surface surface = Surface.CREATOR.createFromParcel(data);
                    }
                    if (data.readInt() != 0) {
                        TvStreamConfig config = TvStreamConfig.CREATOR.createFromParcel(data);
                    }
                    data.readInt();
                    MyTvInputManagerService.BinderService binderService = (MyTvInputManagerService.BinderService) this;
                    long binderIdentity = Binder.clearCallingIdentity();
                    Binder.getCallingUid();
                    Binder.getCallingPid();
                    try {
                        synchronized (binderService.service.lock) {
                            MyTvInputManagerService.UserState userState = binderService.service.getUserStateLocked(0);
                            if (userState.inputMap.get(_data_strInputId) != null) {
                                for (MyTvInputManagerService.SessionState sessionState : userState.sessionStateMap.values()) {
                                    if (sessionState.inputId.equals(_data_strInputId)) {
                                        IBinder linkedToken = sessionState.linkedSessionToken;
                                        if (linkedToken != null) {
                                            String linkedInputId = userState.sessionStateMap.get(linkedToken).inputId;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } finally {
                        Binder.restoreCallingIdentity(binderIdentity);
                    }
                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                }
                case TRANSACTION_isSingleSessionActive:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The int argument is read and not used; the answer always comes from user 0's
                    // sessions.
                    data.readInt();
                    MyTvInputManagerService.BinderService binderService = (MyTvInputManagerService.BinderService) this;
                    // Identity is cleared while the session map is read and restored in finally,
                    // so the reply is written under the caller's identity again.
                    long binderIdentity = Binder.clearCallingIdentity();
                    Binder.getCallingUid();
                    Binder.getCallingPid();
                    // Starts false, so an empty session map or one with more than two sessions
                    // reports false.
                    boolean singleSession = false;
                    try {
                        synchronized (binderService.service.lock) {
                            MyTvInputManagerService.UserState userState = binderService.service.getUserStateLocked(0);
                            // Exactly one session counts as single.
                            if (userState.sessionStateMap.size() == 1) {
                                singleSession = true;
                            } else if (userState.sessionStateMap.size() == 2) {
                                // two sessions count as one when one of them is linked to the other
                                MyTvInputManagerService.SessionState[] sessionStates = userState.sessionStateMap.values()
                                        .toArray(new MyTvInputManagerService.SessionState[2]);
                                // toArray fills the two-slot array in place because the map holds
                                // exactly two entries here, in the order values() iterates them.
                                // Example: two sessions where the second has a linkedSessionToken
                                // give true; two sessions with no link in either direction give
                                // false.
                                if (sessionStates[0].linkedSessionToken != null || sessionStates[1].linkedSessionToken != null) {
                                    singleSession = true;
                                }
                            }
                        }
                    } finally {
                        Binder.restoreCallingIdentity(binderIdentity);
                    }
                    reply.writeNoException();
                    // Reported as 1 or 0.
                    reply.writeInt(singleSession ? 1 : 0);
                    return true;
                }
                case TRANSACTION_sendNotifyIntent:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The Intent is optional on the wire and sits behind a presence flag.
                    Intent intent = null;
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    }
                    // The int after the Intent is read and not used.
                    data.readInt();
                    MyTvInputManagerService.BinderService binderService = (MyTvInputManagerService.BinderService) this;
                    // A target package is required; setPackage below then limits the broadcast to
                    // that one package.
                    if (TextUtils.isEmpty(intent.getPackage())) {
                        throw new IllegalArgumentException("Must specify package name to notify.");
                    }
                    // Only three actions pass, and each requires the program ids it names to be
                    // present and not negative. A missing extra reads as the default -1 and fails
                    // the check. Example: PREVIEW_PROGRAM_ADDED_TO_WATCH_NEXT with a preview id of
                    // 5 and no watch-next id fails at the second check. Any throw leaves
                    // onTransact before writeNoException, so nothing is broadcast.
                    switch (intent.getAction()) {
                        case "com.galmetix.media.tv.action.PREVIEW_PROGRAM_BROWSABLE_DISABLED":
                            if (intent.getLongExtra("com.galmetix.media.tv.extra.PREVIEW_PROGRAM_ID", -1L) < 0L) {
                                throw new IllegalArgumentException("Invalid preview program ID.");
                            }
                            break;
                        case "com.galmetix.media.tv.action.WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED":
                            if (intent.getLongExtra("com.galmetix.media.tv.extra.WATCH_NEXT_PROGRAM_ID", -1L) < 0L) {
                                throw new IllegalArgumentException("Invalid watch next program ID.");
                            }
                            break;
                        case "com.galmetix.media.tv.action.PREVIEW_PROGRAM_ADDED_TO_WATCH_NEXT":
                            if (intent.getLongExtra("com.galmetix.media.tv.extra.PREVIEW_PROGRAM_ID", -1L) < 0L) {
                                throw new IllegalArgumentException("Invalid preview program ID.");
                            }
                            if (intent.getLongExtra("com.galmetix.media.tv.extra.WATCH_NEXT_PROGRAM_ID", -1L) < 0L) {
                                throw new IllegalArgumentException("Invalid watch next program ID.");
                            }
                            break;
                        // Any other action, including a custom one, is rejected.
                        default:
                            throw new IllegalArgumentException("Invalid TV input notifying action: "
                                    + intent.getAction());
                    }
                    // A fresh Intent is built with only the action, the package and the two
                    // program ids. Other extras, data, flags or components set by the caller are
                    // not forwarded.
                    Intent notifyIntent = new Intent(intent.getAction());
                    notifyIntent.setPackage(intent.getPackage());
                    // Each id is copied only when the caller set it, so an id that the action did
                    // not require may still travel along.
                    if (intent.hasExtra("com.galmetix.media.tv.extra.PREVIEW_PROGRAM_ID")) {
                        notifyIntent.putExtra("com.galmetix.media.tv.extra.PREVIEW_PROGRAM_ID",
                                intent.getLongExtra("com.galmetix.media.tv.extra.PREVIEW_PROGRAM_ID", -1L));
                    }
                    if (intent.hasExtra("com.galmetix.media.tv.extra.WATCH_NEXT_PROGRAM_ID")) {
                        notifyIntent.putExtra("com.galmetix.media.tv.extra.WATCH_NEXT_PROGRAM_ID",
                                intent.getLongExtra("com.galmetix.media.tv.extra.WATCH_NEXT_PROGRAM_ID", -1L));
                    }
                    Binder.getCallingPid();
                    Binder.getCallingUid();
                    MyTvInputManagerService service = binderService.service;
                    // The broadcast is sent as the serving process rather than the caller, and
                    // identity is restored in finally even if sendBroadcast throws.
                    long binderIdentity = Binder.clearCallingIdentity();
                    try {
                        service.context.sendBroadcast(notifyIntent);
                    } finally {
                        Binder.restoreCallingIdentity(binderIdentity);
                    }
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setCecUse:
                {
                    data.enforceInterface(DESCRIPTOR);
                    data.readInt();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setRole:
                {
                    data.enforceInterface(DESCRIPTOR);
                    data.readInt();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's own handler, which handles the framework's
                    // standard codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }

        /**
         * Client side of the contract, wrapping a remote IBinder. Each method obtains two pooled
         * Parcels and writes DESCRIPTOR and the arguments in the order onTransact reads them. It
         * then runs a blocking transact, calls readException to rethrow anything the serving side
         * reported, reads the result and recycles both Parcels in finally.
         */
        public final static class TvInputManagerProxy implements TvInputManager{
            /**
             * Every call is sent through this binder. asBinder also returns it, so handing a proxy
             * on across Binder passes the original remote object.
             */
            public final IBinder remote;

            public TvInputManagerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public ArrayList getTvInputList(int userId) throws RemoteException {
                ArrayList<TvInputInfo> _result = null;
                // Parcels come from a pool; the finally block returns both even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Must be written first, because the stub's enforceInterface checks it before
                    // reading anything else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_getTvInputList, _data, _reply, NO_FLAGS)) {
                    }
                    // Rethrows an exception recorded by the serving side before the payload is
                    // touched; when there is none, it consumes the marker that writeNoException
                    // wrote.
                    _reply.readException();
                    // Reads the size written by writeTypedList and rebuilds each element with
                    // TvInputInfo.CREATOR; a size of -1 yields null.
                    _result = _reply.createTypedArrayList(TvInputInfo.CREATOR);
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return  _result;
            }

            @Override
            public TvInputInfo getTvInputInfo(int userId,String inputId) throws RemoteException {
                TvInputInfo _result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // inputId goes before userId, the order in which the stub reads them.
                    _data.writeString(inputId);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_getTvInputInfo, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                    // A 0 flag means the serving side returned null, and _result stays null.
                    if (0 != _reply.readInt()) {
                        _result = TvInputInfo.CREATOR.createFromParcel(_reply);
                    }
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void updateTvInputInfo(int userId,TvInputInfo pInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The 1/0 flag lets a null pInfo cross; the stub reads it back as null.
                    if (pInfo != null) {
                        _data.writeInt(1);
                        // Flag 0 on writeToParcel marks an argument, not a return value.
                        pInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_updateTvInputInfo, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getInputState(int userId,String inputId) throws RemoteException {
                int _result = 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(inputId);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_getInputState, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public ArrayList getContentRatingSystemList(int userId) throws RemoteException {
                ArrayList<TvHardwareInfo> _result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_getContentRatingSystemList, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                    _result = _reply.createTypedArrayList(TvHardwareInfo.CREATOR);
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerCallback(TvInputManagerCallback callback, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the binder is sent; a null callback becomes a null binder, which the
                    // stub turns back into null.
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_registerCallback, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isParentalControlsEnabled(int userId) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_isParentalControlsEnabled, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                    // Any nonzero int reads as true.
                    _result = (0 != _reply.readInt())? true : false;
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setParentalControlsEnabled(int userId,boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // enable is written before userId to match the stub.
                    _data.writeInt(enable?1:0);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_setParentalControlsEnabled, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isRatingBlocked(int userId,String rating) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(rating);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_isRatingBlocked, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt())?true:false;
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public ArrayList getBlockedRatings(int userId) throws RemoteException {
                ArrayList<String> _result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_getBlockedRatings, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                    // Pairs with writeStringList on the serving side; a -1 size yields null.
                    _result = _reply.createStringArrayList();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void addBlockedRating(int userId,String rating) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(rating);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_addBlockedRating, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeBlockedRating(int userId,String rating) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(rating);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_removeBlockedRating, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void createClientSession(TvInputClient client,String input,boolean chainTrigger,int seq, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the client's binder so the serving side can reach the client object; a
                    // null client sends a null binder.
                    _data.writeStrongBinder((client != null ? client.asBinder() : null));
                    _data.writeString(input);
                    // Booleans cross as 1 or 0.
                    _data.writeInt(chainTrigger?1:0);
                    _data.writeInt(seq);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_createClientSession, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void releaseSession(IBinder sessionToken, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The session token is written as a binder, and Binder keeps its identity
                    // across processes, which lets the serving side look sessions up by token in
                    // its session map.
                    _data.writeStrongBinder(sessionToken);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_releaseSession, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setMainSession(IBinder sessionToken, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_setMainSession, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setSurface(IBinder sessionToken, Surface surface, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    // The Surface is optional and flagged; its own writeToParcel carries the rest.
                    if(surface != null) {
                        _data.writeInt(1);
                        surface.writeToParcel(_data,0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_setSurface, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void dispatchSurfaceChanged(IBinder sessionToken, int format, int width, int height, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Fields go out as token, format, width, height, userId.
                    _data.writeStrongBinder(sessionToken);
                    _data.writeInt(format);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_dispatchSurfaceChanged, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setStreamVolume(IBinder sessionToken, float volume,int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    // Matches readFloat on the stub side.
                    _data.writeFloat(volume);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_setStreamVolume, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void tune(IBinder sessionToken, Uri channelUri, Bundle params,int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    // Each optional argument gets its own flag, Uri then Bundle, matching the
                    // stub's reads.
                    if(channelUri != null) {
                        _data.writeInt(1);
                        channelUri.writeToParcel(_data,0);
                    } else {
                        _data.writeInt(0);
                    }
                    if(params != null) {
                        _data.writeInt(1);
                        params.writeToParcel(_data,0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_tune, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setCaptionEnabled(IBinder sessionToken, boolean enabled, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    _data.writeInt(enabled?1:0);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_setCaptionEnabled, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendAppPrivateCommand(IBinder sessionToken, String action, Bundle data, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    // action is written as a plain string, so null is allowed without a flag.
                    _data.writeString(action);
                    if(data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data,0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_sendAppPrivateCommand, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void selectTrack(IBinder sessionToken, int type, String trackId,int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    // Type before trackId, mirroring the stub.
                    _data.writeInt(type);
                    _data.writeString(trackId);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_selectTrack, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void createOverlayView(IBinder sessionToken, IBinder windowToken, Rect frame, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    // The window token follows the session token, both as binders.
                    _data.writeStrongBinder(windowToken);
                    if(null != frame) {
                        _data.writeInt(1);
                        frame.writeToParcel(_data,0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_createOverlayView, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void relayoutOverlayView(IBinder sessionToken, Rect frame, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    // Same optional-frame encoding as createOverlayView, but without a window
                    // token.
                    if(null != frame) {
                        _data.writeInt(1);
                        frame.writeToParcel(_data,0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_relayoutOverlayView, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeOverlayView(IBinder sessionToken, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_removeOverlayView, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unblockContent(IBinder sessionToken, String rating, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    // The rating follows the token as a plain string.
                    _data.writeString(rating);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_unblockContent, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void timeShiftResume(IBinder sessionToken, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_timeShiftResume, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void timeShiftPlay(IBinder sessionToken, Uri recordedProgramUri, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    // Null is sent as a lone 0 flag.
                    if(recordedProgramUri != null) {
                        _data.writeInt(1);
                        recordedProgramUri.writeToParcel(_data,0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_timeShiftPlay, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void timeShiftPause(IBinder sessionToken, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_timeShiftPause, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void seekTimeShift(IBinder sessionToken, long timeMs, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    // Written as a long to match readLong.
                    _data.writeLong(timeMs);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_seekTimeShift, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setPlaybackParams(IBinder sessionToken,PlaybackParams params, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    // Flagged so that null params can cross.
                    if(params != null) {
                        _data.writeInt(1);
                        params.writeToParcel(_data,0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_setPlaybackParams, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void timeShiftEnablePositionTracking(IBinder sessionToken, boolean enable, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    // The boolean goes out as 1 or 0.
                    _data.writeInt(enable?1:0);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_timeShiftEnablePositionTracking, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void requestBrowsable(Uri channelUri,int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // This call has no session token, so the Uri flag comes first.
                    if(channelUri != null) {
                        _data.writeInt(1);
                        channelUri.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_requestBrowsable, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startRecording(IBinder sessionToken, Uri programUri, Bundle param, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    // programUri and param are flagged separately, so either may be null.
                    if(programUri != null) {
                        _data.writeInt(1);
                        programUri.writeToParcel(_data,0);
                    } else {
                        _data.writeInt(0);
                    }
                    if(param != null) {
                        _data.writeInt(1);
                        param.writeToParcel(_data,0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_startRecording, _data, _reply, NO_FLAGS)) {
                    }
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopRecording(IBinder sessionToken, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(sessionToken);
                    _data.writeInt(userId);
                    if (!remote.transact(TRANSACTION_stopRecording, _data, _reply, NO_FLAGS)) {
                    }
                    // As in every proxy method, a failure on the serving side surfaces here as a
                    // thrown exception after transact returns.
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }
}
