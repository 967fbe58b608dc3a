/*
 * A Handler.Callback that moves the calls arriving on a session's binder onto the main looper.
 * obtainMessage builds a message on the internal handler with a code and its argument. For codes
 * with several arguments the argument is an Object[]. executeOrSendMessage runs the message at
 * once when already on the main thread and queues it otherwise. handleMessage unpacks the argument
 * and calls the matching method on the wrapped session.
 */
package com.galmetix.media.tv;

import android.graphics.Rect;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

/**
 * Moves the calls that arrive on a session's binder onto the main thread and hands each to the
 * session. The message codes are the ITvInputSession transaction codes.
 */
public final class SessionCaller implements Handler.Callback {
    static final int DO_RELEASE = 1;
    static final int DO_SET_MAIN = 2;
    static final int DO_SET_SURFACE = 3;
    static final int DO_DISPATCH_SURFACE_CHANGED = 4;
    static final int DO_SET_STREAM_VOLUME = 5;
    static final int DO_TUNE = 6;
    static final int DO_SET_CAPTION_ENABLED = 7;
    static final int DO_SELECT_TRACK = 8;
    static final int DO_APP_PRIVATE_COMMAND = 9;
    static final int DO_CREATE_OVERLAY_VIEW = 10;
    static final int DO_RELAYOUT_OVERLAY_VIEW = 11;
    static final int DO_REMOVE_OVERLAY_VIEW = 12;
    static final int DO_UNBLOCK_CONTENT = 13;
    static final int DO_TIME_SHIFT_PLAY = 14;
    static final int DO_TIME_SHIFT_PAUSE = 15;
    static final int DO_TIME_SHIFT_RESUME = 16;
    static final int DO_TIME_SHIFT_SEEK_TO = 17;
    static final int DO_TIME_SHIFT_SET_PLAYBACK_PARAMS = 18;
    static final int DO_TIME_SHIFT_ENABLE_POSITION_TRACKING = 19;
    static final int DO_START_RECORDING = 20;
    static final int DO_STOP_RECORDING = 21;

    public final TvInputService.SessionWrapper session;
    /**
     * Bound to the main looper with this object as the callback, so every queued message reaches
     * handleMessage on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), this);

    public SessionCaller(TvInputService.SessionWrapper session) {
        this.session = session;
    }

    public Message obtainMessage(int what, Object obj) {
        // A single-argument code passes the value itself as obj; a multi-argument code passes an
        // Object[] in the order handleMessage reads it.
        return handler.obtainMessage(what, obj);
    }

    /** Runs the message at once when already on the main thread, else queues it. */
    public void executeOrSendMessage(Message msg) {
        // On the main thread the call runs synchronously before returning. From other threads it
        // runs later, in the order the messages were sent.
        if (Looper.myLooper() == handler.getLooper()) {
            handleMessage(msg);
            // A message run directly was never queued, so nothing else returns it to the pool;
            // queued messages are recycled by the Looper after dispatch.
            msg.recycle();
        } else {
            handler.sendMessage(msg);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        TvInputService.SessionWrapper s = session;
        // Codes that read args expect obj to be an Object[]; single-value codes read obj directly
        // and cast it.
        Object[] args = msg.obj instanceof Object[] ? (Object[]) msg.obj : null;
        switch (msg.what) {
            case DO_RELEASE:
                s.release();
                break;
            case DO_SET_MAIN:
                // obj must be a Boolean; it is unboxed to the boolean parameter.
                s.onSetMain((Boolean) msg.obj);
                break;
            case DO_SET_SURFACE:
                s.onSetSurface((Surface) msg.obj);
                break;
            case DO_DISPATCH_SURFACE_CHANGED:
                // The three Integers are passed in array order, as the sender put them.
                s.onSurfaceChanged((Integer) args[0], (Integer) args[1], (Integer) args[2]);
                break;
            case DO_SET_STREAM_VOLUME:
                s.onSetStreamVolume((Float) msg.obj);
                break;
            case DO_TUNE:
                // The Uri is element 0 and the Bundle is element 1.
                s.onTune((Uri) args[0], (Bundle) args[1]);
                break;
            case DO_SET_CAPTION_ENABLED:
                s.setCaptionsEnabled((Boolean) msg.obj);
                break;
            case DO_SELECT_TRACK:
                s.onSelectTrack((Integer) args[0], (String) args[1]);
                break;
            case DO_APP_PRIVATE_COMMAND:
                s.onAppPrivateCommand((String) args[0], (Bundle) args[1]);
                break;
            case DO_CREATE_OVERLAY_VIEW:
                // The IBinder is element 0 and the Rect is element 1.
                s.createOverlayView((IBinder) args[0], (Rect) args[1]);
                break;
            case DO_RELAYOUT_OVERLAY_VIEW:
                s.relayoutOverlayView((Rect) msg.obj);
                break;
            case DO_REMOVE_OVERLAY_VIEW:
                s.removeOverlayView();
                break;
            case DO_UNBLOCK_CONTENT:
                s.onUnblockContent((String) msg.obj);
                break;
            case DO_TIME_SHIFT_PLAY:
                s.onTimeShiftPlay((Uri) msg.obj);
                break;
            case DO_TIME_SHIFT_PAUSE:
                s.pause();
                break;
            case DO_TIME_SHIFT_RESUME:
                s.resume();
                break;
            case DO_TIME_SHIFT_SEEK_TO:
                // obj must be a Long.
                s.seekTo((Long) msg.obj);
                break;
            case DO_TIME_SHIFT_SET_PLAYBACK_PARAMS:
                s.setPlaybackParams((PlaybackParams) msg.obj);
                break;
            case DO_TIME_SHIFT_ENABLE_POSITION_TRACKING:
                s.enablePositionTracking((Boolean) msg.obj);
                break;
            case DO_START_RECORDING:
                // Only element 0 is read.
                s.onStartRecording((Uri) args[0]);
                break;
            case DO_STOP_RECORDING:
                s.onStopRecording();
                break;
            default:
                // An unknown code returns false, so the Handler falls back to its own
                // handleMessage, which does nothing by default.
                return false;
        }
        return true;
    }
}
