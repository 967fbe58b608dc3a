/*
 * Bridges a SurfaceView to a session from TvInputServiceHost. tune either retunes the current
 * session or releases it and requests a new one, whose SessionCallback later delivers the session
 * on the main-thread handler. Surface state from the SurfaceHolder callbacks is cached in fields,
 * so it can be handed to a session that connects after the surface exists. The overlay view
 * follows both the session and window attachment through overlayCreated. Each SessionCallback
 * checks that it is still the view's sessionCallback, so events from a replaced session are
 * dropped and a late session is released.
 */
package tvinput;

import android.content.Context;
import android.graphics.Rect;
import android.media.tv.TvContentRating;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.galmetix.media.tv.TvInputServiceHost;
import com.galmetix.media.tv.TvLauncherHelper;

import java.lang.ref.WeakReference;
import java.util.List;

import tvinfo.TvTrackInfo;

/**
 * View that plays a channel of a TV input of the app's TV framework: it opens a session on the
 * input, gives it the surface of its SurfaceView and tunes it. Events come back to the
 * TvInputCallback on the main thread.
 */
public class TvInputSession extends FrameLayout {
    /** Video unavailable reason when the session does not say why. */
    public static final int VIDEO_UNAVAILABLE_REASON_UNKNOWN = 0;

    /** Events of the session shown in the view; source is the input id. */
    public abstract static class TvInputCallback {
        public void onConnectionFailed(String source) {
        }

        public void onDisconnected(String source) {
        }

        public void onChannelRetuned(Uri channelUri, String source) {
        }

        public void onTracksChanged(String source, List<TvTrackInfo> tracks) {
        }

        public void onTrackSelected(int type, String source, String trackId) {
        }

        public void onVideoSizeChanged(int width, int height, String source) {
        }

        public void onVideoAvailable(String source) {
        }

        public void onVideoUnavailable(int reason, String source) {
        }

        public void onContentAllowed(String source) {
        }

        public void onContentBlocked(String source, TvContentRating rating) {
        }

        public void onSignalStrength(int signalStrength, String source) {
        }
    }

    public final SurfaceView surfaceView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public TvInputCallback callback;
    public TvInputServiceHost.HostSession session;
    public SessionCallback sessionCallback;
    public Surface surface;
    /**
     * True between surfaceChanged and surfaceDestroyed; it tells onConnected whether
     * surfaceFormat, surfaceWidth and surfaceHeight hold values worth dispatching.
     */
    public boolean surfaceChanged;
    public int surfaceFormat;
    public int surfaceWidth;
    public int surfaceHeight;
    /**
     * Whether the current session has an overlay view. It is kept false whenever there is no
     * session or window, so createOverlayView makes at most one overlay per session and window.
     */
    public boolean overlayCreated;

    public TvInputSession(Context context) {
        this(context, null);
    }

    public TvInputSession(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surface = holder.getSurface();
                // With no session connected yet, the surface is only stored, and onConnected hands
                // it over later.
                if (session != null) {
                    session.setSurface(surface);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                surfaceFormat = format;
                surfaceWidth = width;
                surfaceHeight = height;
                surfaceChanged = true;
                if (session != null) {
                    session.dispatchSurfaceChanged(format, width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Clearing both fields stops a later onConnected from giving a session a destroyed
                // surface or a stale size.
                surface = null;
                surfaceChanged = false;
                if (session != null) {
                    session.setSurface(null);
                }
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The view's frame in its window, where the session's overlay view is shown. */
    Rect overlayFrame() {
        int[] location = new int[2];
        getLocationInWindow(location);
        // For example, a 1280 by 720 view at window position (0, 120) gives Rect(0, 120, 1280,
        // 840).
        return new Rect(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && session != null && overlayCreated) {
            session.relayoutOverlayView(overlayFrame());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        createOverlayView();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (session != null && overlayCreated) {
            session.removeOverlayView();
        }
        // Resetting the flag lets a later reattach, through onAttachedToWindow, ask the session
        // for a new overlay.
        overlayCreated = false;
        super.onDetachedFromWindow();
    }

    /** Asks the session for its overlay view (e.g. subtitles) once the view has a window. */
    void createOverlayView() {
        // Needs both a session and a window token. onAttachedToWindow and onConnected each call
        // this, so whichever of them comes last creates the overlay.
        if (session != null && !overlayCreated && getWindowToken() != null) {
            session.createOverlayView(getWindowToken(), overlayFrame());
            overlayCreated = true;
        }
    }

    public void setCallback(TvInputCallback callback) {
        this.callback = callback;
    }

    /**
     * Tunes to the channel of the input: the open session is retuned when it belongs to the same
     * input, else it is released and a new one is opened. The view becomes the main picture.
     */
    public void tune(String inputId, Uri channelUri, Bundle params) {
        synchronized (TvInputServiceHost.LOCK) {
            // Marks this view as the active one under the host's lock before any session work. The
            // weak reference does not keep the view from being garbage collected.
            TvInputServiceHost.activeSession = new WeakReference<>(this);
        }
        // inputId must not be null, or equals throws. For the same input, the channel and params
        // are stored even while the session is still connecting, so onConnected tunes to the
        // newest request rather than the first.
        if (sessionCallback != null && inputId.equals(sessionCallback.inputId)) {
            sessionCallback.channelUri = channelUri;
            sessionCallback.params = params;
            if (session != null) {
                session.tune(channelUri, params);
            }
            return;
        }
        // Releasing and then replacing sessionCallback makes the old callback stale, so any
        // session it still receives is released in onConnected.
        release();
        sessionCallback = new SessionCallback(inputId, channelUri, params);
        TvLauncherHelper.getHost(getContext()).createSession(inputId, false, sessionCallback, handler);
    }

    public void release() {
        overlayCreated = false;
        if (session != null) {
            session.release();
            // With session and sessionCallback cleared, later events from the released session
            // fail current() and are ignored.
            session = null;
        }
        sessionCallback = null;
    }

    public void selectTrack(int type, String trackId) {
        if (session != null) {
            session.selectTrack(type, trackId);
        }
    }

    /** Events of the view's current session. Events of a replaced session are dropped. */
    public final class SessionCallback extends TvInputServiceHost.SessionCallback {
        public final String inputId;
        public Uri channelUri;
        public Bundle params;

        SessionCallback(String inputId, Uri channelUri, Bundle params) {
            this.inputId = inputId;
            this.channelUri = channelUri;
            this.params = params;
        }

        private boolean current() {
            // Compares by identity against the outer field; this turns false after a tune to
            // another input, a release or a disconnect.
            return this == sessionCallback;
        }

        @Override
        public void onConnected(TvInputServiceHost.HostSession hostSession) {
            if (!current()) {
                // A session that connects after its callback was replaced is released at once, so
                // it is not left open.
                if (hostSession != null) {
                    hostSession.release();
                }
                return;
            }
            if (hostSession == null) {
                // A null session means the connection failed. Clearing the callback lets the next
                // tune, even to the same input, start a fresh session.
                sessionCallback = null;
                if (callback != null) {
                    callback.onConnectionFailed(inputId);
                }
                return;
            }
            session = hostSession;
            // The surface goes to the session before tune, and its size only if surfaceChanged has
            // already run.
            if (surface != null) {
                session.setSurface(surface);
                if (surfaceChanged) {
                    session.dispatchSurfaceChanged(surfaceFormat, surfaceWidth, surfaceHeight);
                }
            }
            session.setMain();
            // This must come after session is set, because createOverlayView does nothing without
            // a session.
            createOverlayView();
            // Uses channelUri and params as tune last stored them, which are not necessarily the
            // values this callback was built with.
            session.tune(channelUri, params);
        }

        @Override
        public void onDisconnected() {
            if (!current()) {
                return;
            }
            // After a disconnect, the next tune, even to the same input, creates a new session.
            session = null;
            sessionCallback = null;
            overlayCreated = false;
            if (callback != null) {
                callback.onDisconnected(inputId);
            }
        }

        @Override
        public void onStart() {
            if (current() && callback != null) {
                // onStart is reported as a retune to the channel that this callback last stored.
                callback.onChannelRetuned(channelUri, inputId);
            }
        }

        @Override
        public void onVideoAvailable() {
            if (current() && callback != null) {
                callback.onVideoAvailable(inputId);
            }
        }

        @Override
        public void onVideoUnavailable() {
            if (current() && callback != null) {
                callback.onVideoUnavailable(VIDEO_UNAVAILABLE_REASON_UNKNOWN, inputId);
            }
        }

        @Override
        public void onTracksChanged(List<TvTrackInfo> tracks) {
            if (current() && callback != null) {
                callback.onTracksChanged(inputId, tracks);
            }
        }

        @Override
        public void onTrackSelected(int type, String trackId) {
            if (current() && callback != null) {
                callback.onTrackSelected(type, inputId, trackId);
            }
        }
    }
}
