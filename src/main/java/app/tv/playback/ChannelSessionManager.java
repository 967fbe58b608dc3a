/*
 * Keeps the app's playback and recording sessions for TV inputs, along with the listeners told
 * when the tuned channel changes. A TuneSession wraps one input session and player view. Its
 * tune() reads the input's info from preferences and refuses when the input can record and active
 * recordings already use every tuner; otherwise it tunes and notifies listeners. Connection
 * failures and disconnects clear its tuned state through a forwarding callback. A RecordingSession
 * owns a recorder and a partial wake lock taken at construction, and countRecordings counts the
 * active ones per input.
 */
package app.tv.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.util.ArraySet;

import app.iptv.sync.ListEntry;

import com.solrorio.tv.data.Channel;

import com.galmetix.media.tv.TvInputServiceHost;
import com.galmetix.media.tv.TvRecorder;
import com.solrorio.tv.ui.TunableTvView;
import com.solrorio.tv.ui.TvPlayerView;
import com.solrorio.tv.util.Preferences;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import android.media.tv.TvContentRating;
import tvinput.TvInputInfo;
import tvinfo.TvTrackInfo;
import tvinput.TvInputSession;

public final class ChannelSessionManager {
    // region interfaces
    public interface ChangeListener {
        void onChanged();
    }

    // endregion interfaces

    // region classes
    public static class ForwardingCallback extends TvInputSession.TvInputCallback {
        /**
         * The listed events go to this delegate unchanged, and because those methods are final,
         * subclasses can only add handling for the other callback events.
         */
        public final TvInputSession.TvInputCallback delegate;

        public ForwardingCallback(TvInputSession.TvInputCallback callback) {
            delegate = callback;
        }

        @Override
        public final void onVideoUnavailable(int reason, String source) {
            delegate.onVideoUnavailable(reason, source);
        }

        @Override
        public final void onChannelRetuned(Uri channelUri, String source) {
            delegate.onChannelRetuned(channelUri, source);
        }

        @Override
        public final void onContentAllowed(String source) {
            delegate.onContentAllowed(source);
        }

        @Override
        public final void onSignalStrength(int signalStrength, String source) {
            delegate.onSignalStrength(signalStrength, source);
        }

        @Override
        public final void onContentBlocked(String source, TvContentRating event) {
            delegate.onContentBlocked(source, event);
        }

        @Override
        public final void onTrackSelected(int type, String source, String trackId) {
            delegate.onTrackSelected(type, source, trackId);
        }

        @Override
        public final void onTracksChanged(String source, List<TvTrackInfo> tracks) {
            delegate.onTracksChanged(source, tracks);
        }

        @Override
        public final void onVideoAvailable(String source) {
            delegate.onVideoAvailable(source);
        }

        @Override
        public final void onVideoSizeChanged(int width, int height, String source) {
            delegate.onVideoSizeChanged(width, height, source);
        }
    }

    public interface TuneResultListener {
        void onTuneResult(int reason, boolean committed);
    }

    public final class RecordingSession {
        public final PowerManager.WakeLock wakeLock;
        public final Handler handler;
        public final TvRecorder.RecorderCallback listener;
        public final String inputId;
        /**
         * volatile, so a write from one thread is visible to reads on other threads.
         */
        public volatile long lastTuneTime;
        public TvRecorder recorder;
        /**
         * countRecordings counts this session only while this is true; TuneTask sets it once the
         * input's recording limit allows another recording.
         */
        public boolean active;

        public RecordingSession(String inputId,
                         TvRecorder.RecorderCallback listener,
                         Handler handler,
                         long tuneTime) {
            this.inputId = inputId;
            this.listener = listener;
            this.handler = handler;
            // Uses the outer manager's application context, which is why a RecordingSession can
            // only be built through a manager instance.
            this.recorder = new TvRecorder(context, listener, handler);
            this.lastTuneTime = tuneTime;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The lock is not reference counted and is acquired without a timeout, so the CPU
            // stays awake until a single release; the isHeld check makes construction acquire it
            // at most once.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SampleApp::MyWakelockTag");
            wakeLock.setReferenceCounted(false);
            if (!wakeLock.isHeld()) wakeLock.acquire();
        }

        /**
         * Runs the task inline, before returning, when the caller is already on the handler's
         * looper thread; otherwise it queues the task to run later on that thread.
         */
        public static void postOrRun(Handler handler, Runnable run) {
            if (Looper.myLooper() == handler.getLooper())
                run.run();
            else
                handler.post(run);
        }

        /**
         * Lets TuneTask reach the manager that owns this session.
         */
        ChannelSessionManager outer() {
            return ChannelSessionManager.this;
        }
    }

    public final class TuneSession {
        public final TvInputSession session;
        public final TvPlayerView view;
        public final TvInputSession.TvInputCallback callback;
        public Channel tvInput;
        public Bundle params;
        public TunableTvView.TuneOptions tuneOptions;
        public boolean tuned;
        public Uri channelUri;
        public String inputId;
        /**
         * Set by onConnectionLost when a tune is left to redo, and cleared by a successful tune,
         * release, connection failure and disconnect.
         */
        public boolean pendingTune;
        public final boolean supportsRecording;

        public TuneSession(TvInputSession session, TvPlayerView view, TvInputSession.TvInputCallback callback) {
            this.session = session;
            this.view = view;
            this.callback = callback;
            // Views that are ListEntry instances count as recording-capable, which makes
            // onConnectionLost return right after reporting the video unavailable.
            this.supportsRecording = view instanceof ListEntry;
            // For connection failure and disconnect, clears tuned and pendingTune before
            // forwarding, then tells listeners the channel changed.
            session.setCallback(new ForwardingCallback(callback) {
                @Override
                public final void onConnectionFailed(String source) {
                    tuned = false;
                    pendingTune = false;
                    delegate.onConnectionFailed(source);
                    outer().notifyUriChanged(null);
                }

                @Override
                public final void onDisconnected(String source) {
                    tuned = false;
                    pendingTune = false;
                    delegate.onDisconnected(source);
                    outer().notifyUriChanged(null);
                }
            });
        }


        public final void tune(Channel channel, Bundle params, TunableTvView.TuneOptions options) {
            ChannelSessionManager outer = outer();
            tvInput = channel;
            inputId = channel.getInputId();
            channelUri = channel.getUri();
            this.params = params;
            tuneOptions = options;

            TvInputInfo info = null;
            // Any exception while reading the input info kills the process, so the refusal check
            // only ever sees a returned info or null.
            try {
                info = ChannelSessionManager.getPreferences(outer).getInputInfo(inputId);
            } catch (Exception ex) {
                ex.printStackTrace();
                Process.killProcess(Process.myPid());
                System.exit(1);
            }
            // Tuning is refused when the input has no free tuner left.
            if (info == null || (info.canRecord() && outer.countRecordings(inputId) >= info.getTunerCount())) {
                // For example, with 2 tuners and 2 active recordings on this input, 2 >= 2 refuses
                // the tune; a null info is refused too, and inputs that cannot record are never
                // limited by the count.
                callback.onConnectionFailed(inputId);
                // If an earlier tune left this session tuned, this resets the view and releases
                // the session; a non-ListEntry session ends marked as pendingTune.
                onConnectionLost();
            } else {
                // tuned is set before listeners are notified, so a listener calling getActiveUri
                // can find this URI if the session is in activeSessions.
                tuned = true;
                pendingTune = false;
                session.tune(inputId, channelUri, params);
                outer.notifyUriChanged(channelUri);
            }
        }

        /**
         * Clears only this session's flags and notifies listeners; it does not remove the session
         * from activeSessions or pendingSessions.
         */
        public final void release() {
            tuned = false;
            // Drop the shared reference to this session before releasing it.
            synchronized (TvInputServiceHost.LOCK) {
                if (session == TvInputServiceHost.activeSession.get()) {
                    TvInputServiceHost.activeSession = TvInputServiceHost.NONE;
                }
            }
            session.release();
            pendingTune = false;
            ChannelSessionManager.this.notifyUriChanged(null);
        }

        /**
         * The video is always reported unavailable first; recording-capable sessions stop there
         * and keep their tuned state.
         */
        public final void onConnectionLost() {
            String input = inputId;
            callback.onVideoUnavailable(-2, input);
            if (supportsRecording)
                return;
            // When tuned, the view is cast to TunableTvView for its reset, so a tuned
            // non-ListEntry view of another type would throw ClassCastException here.
            if (tuned) {
                ((TunableTvView) view).reset();

                release();
            }
            pendingTune = true;
        }

        ChannelSessionManager outer() {
            return ChannelSessionManager.this;
        }
    }

    // endregion classes

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ArraySet<TuneSession> activeSessions = new ArraySet<>();
    /**
     * Wrapped in a synchronized set, but iterating still needs the explicit lock that
     * countRecordings takes.
     */
    public final Set<RecordingSession> recordingSessions = Collections.synchronizedSet(new ArraySet<>());

    public final Preferences preferences;
    public final ArraySet<ChangeListener> listeners = new ArraySet<>();
    public final ArraySet<TuneSession> pendingSessions = new ArraySet<>();

    public ChannelSessionManager(Context context) {
        // Keeps the application context, so the manager does not hold on to the activity it was
        // created from.
        this.context = context.getApplicationContext();
        preferences = ServiceLocator.get(context).getPreferences();
    }

    /**
     * Returns the URI of the first tuned session found, or null when none is tuned or the set is
     * empty.
     */
    public final Uri getActiveUri() {
        for (TuneSession session : activeSessions) {
            if (session.tuned)
                return session.channelUri;
        }
        return null;
    }

    /**
     * The uri argument is not passed on; listeners get a bare onChanged and can read the current
     * URI through getActiveUri.
     */
    public final void notifyUriChanged(Uri uri) {
        for (ChangeListener listener : listeners) {
            listener.onChanged();
        }
    }

    public static Preferences getPreferences(ChannelSessionManager manager) {
        return manager.preferences;
    }

    /**
     * Counts only sessions marked active on exactly this input, and Objects.equals lets a null
     * inputId match sessions with a null input. For example, three sessions on input A with two of
     * them active give 2.
     */
    public final int countRecordings(String inputId) {
        int count = 0;
        synchronized (recordingSessions) {
            for (RecordingSession recordingSession : recordingSessions) {
                if (recordingSession.active
                        && Objects.equals(inputId, recordingSession.inputId))
                    count++;
            }
        }
        return count;
    }


}
