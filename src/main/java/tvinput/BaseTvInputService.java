/*
 * A base TV input service that caches one TunerChannelDataManager per input id and defines the
 * session flow shared by every concrete session. A tune request is queued on a main-thread
 * handler, replacing any tune still pending, and then resolved. A recorded-program uri is read
 * through the content resolver and passed to tuneToRecording; any other uri is looked up as a
 * channel, first in the data manager by numeric id and then through ChannelLookup, and passed to
 * tuneToChannel. Subclasses fill in the empty hooks, and player states become video available or
 * unavailable reports to the client.
 */
package tvinput;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.galmetix.media.tv.ServerSession;
import com.galmetix.media.tv.TvInputService;
import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ProgramInfo;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.player.PlayerManager;
import app.tvinput.ChannelLookup;
import app.tvinput.TunerChannelDataManager;

/**
 * TV input service base of this tuner: keeps one channel data manager per input id and the live
 * sessions, and gives sessions the tune flow from a channel or recorded-program uri to
 * tuneToChannel / tuneToRecording.
 */
public abstract class BaseTvInputService extends TvInputService {
    /** Sessions made by the service; ServiceTask takes each out again when it is released. */
    public static final Set<Session> sessions = new CopyOnWriteArraySet<>();

    /** Channel data of each input id, built on first use. */
    public final LoadingCache<String, TunerChannelDataManager> inputCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<String, TunerChannelDataManager>() {
                // The cache builder sets no expiry or size limit, so each input's manager is built
                // on first request and kept as long as the service instance.
                @Override
                public TunerChannelDataManager load(String inputId) {
                    // One manager per input id, built with the service as context; a second
                    // concurrent request for the same id waits for this load.
                    return new TunerChannelDataManager(BaseTvInputService.this, inputId);
                }
            });

    /**
     * Each concrete service chooses the session class for an input.
     */
    @Override
    public abstract Session createSession(String inputId);

    /**
     * A playback or recording session. A tune request is resolved on the main thread: a recorded
     * program uri goes to tuneToRecording, a channel uri to tuneToChannel.
     */
    public abstract static class Session extends TvInputService.SessionWrapper implements Handler.Callback {
        /**
         * The handler code of a pending tune; tuneToUri keeps at most one queued.
         */
        static final int MSG_TUNE = 2001;
        /** ExoPlayer playback states passed to setPlayerState. */
        static final int STATE_BUFFERING = 2;
        static final int STATE_READY = 3;
        /**
         * The reason code passed to onVideoUnavailable while the player buffers.
         */
        static final int VIDEO_UNAVAILABLE_REASON_BUFFERING = 3;

        public final TunerChannelDataManager channelDataManager;
        /**
         * Bound to the main looper, so tune handling runs on the main thread whichever thread
         * called tuneToUri.
         */
        public final Handler sessionHandler = new Handler(Looper.getMainLooper(), this);
        /**
         * The last uri passed to onTuneUri, null included; onStopRecording resolves the recorded
         * channel from it.
         */
        public Uri tunedChannelUri;

        public Session(Context context) {
            // Without a data manager, every channel is resolved through ChannelLookup.
            this(context, null);
        }

        public Session(Context context, TunerChannelDataManager channelDataManager) {
            super(context);
            this.channelDataManager = channelDataManager;
        }

        @Override
        public boolean tuneToUri(Uri uri) {
            // Drops any tune still waiting, so fast switching handles only the latest uri; e.g.
            // three requests made before the main thread runs leave just the third.
            sessionHandler.removeMessages(MSG_TUNE);
            sessionHandler.obtainMessage(MSG_TUNE, uri).sendToTarget();
            // Returns true at once, before the tune has been resolved.
            return true;
        }

        /** Resolves the uri and starts its playback. */
        public void onTuneUri(Uri uri) {
            // Set before the null check, so a null uri also clears the remembered channel.
            tunedChannelUri = uri;
            if (uri == null) {
                return;
            }
            Context context = sessionContext;
            if (isRecordedProgramUri(uri)) {
                ProgramInfo recording = null;
                // A runtime failure of the query is logged and leaves recording null, so nothing
                // is played.
                try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        recording = ProgramInfo.fromCursor(cursor);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                if (recording != null) {
                    tuneToRecording(recording);
                }
                // A recorded-program uri never falls through to the channel lookup, even when no
                // row was found.
                return;
            }
            ChannelInfo channel = null;
            if (channelDataManager != null) {
                try {
                    // The last segment is taken as the channel id, e.g. .../channel/42 gives 42. A
                    // non-numeric segment, such as a passthrough input id, throws
                    // NumberFormatException, which is logged before the fallback.
                    channel = channelDataManager.getChannel(Long.parseLong(uri.getLastPathSegment()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            if (channel == null) {
                // Used when the manager is missing, has no such channel, or the id did not parse.
                channel = ChannelLookup.resolveChannel(context.getContentResolver(), uri);
            }
            // Called even with null, which tells the subclass that the uri named no channel.
            tuneToChannel(channel);
        }

        static boolean isRecordedProgramUri(Uri uri) {
            // Only the first path segment is checked, not the scheme or authority.
            return uri.getPathSegments().size() > 0 && "recorded_program".equals(uri.getPathSegments().get(0));
        }

        /** Plays a live channel; a null channel means the uri named none. */
        public void tuneToChannel(ChannelInfo channel) {
        }

        /** Plays a recorded program. */
        public void tuneToRecording(ProgramInfo recording) {
        }

        /** Called when a recording session stops, with the channel it recorded (null if unknown). */
        public void onRecordingFinished(ChannelInfo channel) {
        }

        @Override
        public void onStopRecording() {
            // The channel is resolved from the last tuned uri at the moment recording stops.
            onRecordingFinished(ChannelLookup.resolveChannel(sessionContext.getContentResolver(), tunedChannelUri));
        }

        /** The player of this session, null while none is built. */
        public PlayerManager getPlayer() {
            return null;
        }

        /** Asked to drop the player, e.g. because the surface went away. */
        public void onReleaseRequested() {
        }

        @Override
        public boolean onSetSurface(android.view.Surface surface) {
            // Only a null surface triggers the release request; a new surface is accepted with
            // nothing more done here.
            if (surface == null) {
                onReleaseRequested();
            }
            return true;
        }

        /** Reports video availability for the player state. */
        public void setPlayerState(int state) {
            // Read once into a local, so both branches and the posted runnables use the same
            // callback even if the field changes.
            final ServerSession cb = serverSession;
            if (cb == null) {
                return;
            }
            // States other than ready and buffering send nothing to the client.
            if (state == STATE_READY) {
                executeOrPostRunnable(() -> {
                    try {
                        cb.onVideoAvailable();
                    } catch (RemoteException e) {
                        // A failed call to the client is only logged, not rethrown.
                        e.printStackTrace();
                    }
                });
            } else if (state == STATE_BUFFERING) {
                executeOrPostRunnable(() -> {
                    try {
                        cb.onVideoUnavailable(VIDEO_UNAVAILABLE_REASON_BUFFERING);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                });
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_TUNE) {
                onTuneUri((Uri) msg.obj);
                return true;
            }
            // Other message codes are left to other handling.
            return false;
        }

        @Override
        public void releaseSession() {
            // Removes the pending tune messages and callbacks, so no tune runs after the session
            // is released.
            sessionHandler.removeCallbacksAndMessages(null);
        }
    }
}
