/*
 * Takes each session call that arrives over binder and passes it to one SessionCaller, without
 * doing any work of its own. Every method builds a message from a SessionCaller DO_ code and an
 * object. A lone argument is the object itself, with primitives boxed. Several arguments travel as
 * an Object[] in a fixed order. Calls with no argument send null. What happens to the message
 * after that is decided by SessionCaller.executeOrSendMessage.
 */
package com.galmetix.media.tv;

import android.graphics.Rect;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Surface;

/**
 * The binder of one session inside a TV input service: every call is handed to the session on
 * the main thread through its SessionCaller.
 */
public final class TvInputSessionWrapper extends TvInputSession.TvInputSessionStub {
    public final TvInputService service;
    /**
     * Each wrapper creates one SessionCaller around the session it was given, and every forwarded
     * call goes through that caller.
     */
    public final SessionCaller caller;
    public final InputChannel channel;

    public TvInputSessionWrapper(TvInputService service, TvInputService.SessionWrapper session, InputChannel channel) {
        this.service = service;
        this.caller = new SessionCaller(session);
        this.channel = channel;
    }

    /**
     * All calls take this path: obtainMessage fills in the code and the object, and the message
     * then goes to executeOrSendMessage.
     */
    private void send(int what, Object obj) {
        caller.executeOrSendMessage(caller.obtainMessage(what, obj));
    }

    @Override
    public void release() {
        send(SessionCaller.DO_RELEASE, null);
    }

    @Override
    public void setSurface(Surface surface) {
        send(SessionCaller.DO_SET_SURFACE, surface);
    }

    @Override
    public void dispatchSurfaceChanged(int format, int width, int height) {
        // The three ints are boxed into the array as format, width, height, and the receiving side
        // must unpack them in that order.
        send(SessionCaller.DO_DISPATCH_SURFACE_CHANGED, new Object[]{format, width, height});
    }

    @Override
    public void setStreamVolume(float volume) {
        send(SessionCaller.DO_SET_STREAM_VOLUME, volume);
    }

    @Override
    public void tune(Uri channelUri, Bundle params) {
        send(SessionCaller.DO_TUNE, new Object[]{channelUri, params});
    }

    @Override
    public void setCaptionEnabled(boolean enabled) {
        send(SessionCaller.DO_SET_CAPTION_ENABLED, enabled);
    }

    @Override
    public void selectTrack(int type, String trackId) {
        send(SessionCaller.DO_SELECT_TRACK, new Object[]{type, trackId});
    }

    @Override
    public void appPrivateCommand(Bundle data, String action) {
        // The array puts action first and data second, which is the reverse of the parameter
        // order, so the receiving side reads index 0 as the action string.
        send(SessionCaller.DO_APP_PRIVATE_COMMAND, new Object[]{action, data});
    }

    @Override
    public void createOverlayView(IBinder windowToken, Rect frame) {
        send(SessionCaller.DO_CREATE_OVERLAY_VIEW, new Object[]{windowToken, frame});
    }

    @Override
    public void relayoutOverlayView(Rect frame) {
        send(SessionCaller.DO_RELAYOUT_OVERLAY_VIEW, frame);
    }

    @Override
    public void removeOverlayView() {
        send(SessionCaller.DO_REMOVE_OVERLAY_VIEW, null);
    }

    @Override
    public void unblockContent(String rating) {
        send(SessionCaller.DO_UNBLOCK_CONTENT, rating);
    }

    @Override
    public void timeShiftPlay(Uri recordedProgramUri) {
        send(SessionCaller.DO_TIME_SHIFT_PLAY, recordedProgramUri);
    }

    @Override
    public void timeShiftPause() {
        send(SessionCaller.DO_TIME_SHIFT_PAUSE, null);
    }

    @Override
    public void timeShiftResume() {
        send(SessionCaller.DO_TIME_SHIFT_RESUME, null);
    }

    @Override
    public void timeShiftSeekTo(long timeMs) {
        send(SessionCaller.DO_TIME_SHIFT_SEEK_TO, timeMs);
    }

    @Override
    public void timeShiftSetPlaybackParams(PlaybackParams params) {
        send(SessionCaller.DO_TIME_SHIFT_SET_PLAYBACK_PARAMS, params);
    }

    @Override
    public void timeShiftEnablePositionTracking(boolean enable) {
        send(SessionCaller.DO_TIME_SHIFT_ENABLE_POSITION_TRACKING, enable);
    }

    @Override
    public void startRecording(Uri programUri, Bundle params) {
        send(SessionCaller.DO_START_RECORDING, new Object[]{programUri, params});
    }

    @Override
    public void stopRecording() {
        send(SessionCaller.DO_STOP_RECORDING, null);
    }
}
