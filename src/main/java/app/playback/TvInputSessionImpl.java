/*
 * Runs playback for one TV input session by turning every outside request into a message on a
 * main-looper Handler whose callback is this session's handleMessage. Tune calls record a channel
 * or a recording, then a 1020 or 1024 message runs prepareSource. prepareSource releases the old
 * player, picks a URI, wraps it in a DVR or recording cache when enabled, builds a media source by
 * content type and installs a new PlayerManager. Times are shared through baseTimeMs, which is
 * added to the player's relative position, and latestTimeMs, which is the bound that rewinding
 * stops at. Failures queue message 1062, which rebuilds the player up to five times before
 * reporting state 2 and falling back to a rebuild every 30 s.
 */
package app.playback;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.CaptioningManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.z;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.trackselection.TrackSelectionArray;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.util.DebugTextViewHelper;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.ui.SubtitleView;

import app.debug.DebugOverlay;
import app.events.PlayerEvents;
import app.iptv.StringLoadTask;
import app.json.PortalClient;
import app.player.CaptionSampleStream;
import app.player.PlayerHelper;
import app.player.PlayerManager;
import app.player.RecordingMediaSource;
import app.playlist.BackgroundTask;
import app.playlist.PrefsHelper;
import tvinput.BaseTvInputService;
import app.stream.resolve.QueryParamParser;
import app.stream.resolve.StreamUrlResolver;
import tvinfo.TvTrackInfo;
import app.tvinput.TunerChannelDataManager;

import async.AsyncTask2;

import com.galmetix.media.tv.PlayerTask;
import com.galmetix.media.tv.ServiceTask;
import com.galmetix.media.tv.SessionTask;
import com.galmetix.media.tv.StartTask;
import com.galmetix.media.tv.TrackTask;
import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ProgramInfo;
import com.solrorio.tuner.tv.service.CTvInputService;
import com.solrorio.tuner.util.ToastHelper;
import com.solrorio.tuner.util.TunerUtils;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.R;
import com.solrorio.tv.common.AppSettings;


import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;


import media.cache.CacheModel;
import media.cache.DvrCache;
import media.cache.FileCacheStorage;
import media.cache.PlaybackListener;


/**
 * Besides handling session calls, this class receives player, cache, event and settings callbacks,
 * and most of them are only turned into handler messages. Work therefore runs in queue order on
 * the main looper, and a duplicate of a pending message is often dropped by checking hasMessages
 * first.
 */
public final class TvInputSessionImpl extends BaseTvInputService.Session
        implements PlayerManager.SubtitleHost, PlayerManager.PlaybackCallback, PlaybackListener,
        PlayerEvents.Listener, AppSettings.Listener {
    /**
     * Static, so it is shared by every session. Watchdog message 1018 compares the time since the
     * last pause or seek against this value and resets it to 200000 on each tick.
     */
    public static int staleThresholdMs = 200000;
    /**
     * Static delay before a 1062 retry. handlePlaybackError halves it for null, "unexpected" or
     * decoder messages, for example 6000 to 3000 to 1500, and each 1018 tick sets it back to 6000.
     */
    public static int retryDelayMs = 6000;
    /**
     * Static and shared across sessions. It is non-null only while a live channel is tuned, and
     * tuning a recording sets it back to null.
     */
    public static ChannelInfo currentChannel;
    /**
     * The cache that the player reads through. For recordings it is built over the recording file,
     * and with DVR it is built over dvrCache. It is null when the stream is played directly.
     */
    public CacheModel timeShiftSource;
    public View overlayView;
    public SubtitleView subtitleView;
    public ViewGroup debugViewGroup;
    public DvrCache dvrCache;
    /**
     * Offset added to the player's relative position to get the session time. It is set to the
     * wall-clock tune time for channels and to 1 for recordings.
     */
    public volatile long baseTimeMs;
    /**
     * Lower bound for rewind in trick play. It is updated from player position reports (1017) and
     * lowered by getLiveEdge when it runs ahead of the current position.
     */
    public volatile long latestTimeMs;
    /**
     * Counts 1062 retries since the last tune. It is reset only by tuneToUri and by message 1035.
     */
    public int retryCount;
    public volatile Surface surface;
    /**
     * Time of the last portal resolve. The 1018 watchdog refreshes it once more than a rounded
     * minute has passed.
     */
    public long lastDataTimeMs;
    public PlayerManager player;
    public ProgramInfo currentRecording;
    public boolean isPaused;
    public boolean isBuffering;
    /**
     * Recording length in ms, taken from the first cached track's durationUs. Case 1012 uses it as
     * the end point, and getCurrentPositionMs uses it in state 4.
     */
    public volatile Long durationMs;
    /**
     * Current trick-play speed. Any value other than 1.0 means the 1011 message is stepping the
     * position by seeks, and most control paths reset it to 1.0.
     */
    public PlaybackParams playbackParams;
    /**
     * Non-null marks recording mode. It holds the recording's id as a decimal string.
     */
    public String currentRecordingId;
    public boolean useExternalStorage;
    public boolean dvrEnabled;
    public boolean timeShiftActive;
    /**
     * Index of the chosen subtitle track group, or -1 when none is chosen. setCaptionsEnabled
     * re-applies it.
     */
    public int selectedSubtitleIndex;
    /**
     * Reset to 1 whenever the player is released. Other states reach the base class through
     * setPlayerState.
     */
    public int playerState;
    /**
     * Set once message 1003 has handed the surface to the current player. prepareSource and
     * release clear it, so each new player gets the surface once.
     */
    public boolean surfaceAttached;
    public boolean isSeekPending;
    public volatile float playbackVolume;
    /**
     * Position to seek to right after the next prepare; it is cleared once applied. Error and
     * buffering paths for recordings set it to the current position plus 5000, so a retry resumes
     * 5 s further on.
     */
    public long seekTimeMs;
    /**
     * Forwards long-running or cancelled loads to handlePlaybackError. It is attached to every
     * directly built media source and to the DVR CaptionSampleStream.
     */
    public final MediaSourceEventListener loadErrorListener;
    public final Context context;
    public final Handler handler;
    /**
     * DVR cache size in MiB, parsed from the bitrate preference list. An empty entry gives 0, and
     * prepareSource needs at least 50 before it builds a DvrCache.
     */
    public final int diskSizeMb;
    public final CaptioningManager captioningManager;
    /**
     * Last seen settings mode. The value 1 means DVR, and message 10 compares new modes against
     * this field.
     */
    public int dvrMode;
    public final File cacheDir;
    /**
     * True when no cache directory exists, the disk is full or the disk is too slow. Once it is
     * true, prepareSource builds direct sources instead of cached ones.
     */
    public volatile boolean dvrDisabled;
    /**
     * These three times use Long.MIN_VALUE for unset. The 1018 watchdog keeps an unset value as
     * MIN_VALUE, so it can never pass the stale threshold.
     */
    public long lastSeekMs;
    public long lastPauseMs;
    public long lastBufferMs;
    public final ToastHelper toastHelper;
    /**
     * Track list given to the framework through updateTrackList. Video uses id "v" and audio uses
     * "a" followed by its group index.
     */
    public final ArrayList<TvTrackInfo> trackList;
    /**
     * Fallback language source per audio group index, read when a format carries no language.
     */
    public final SparseArray<StaticHolder> trackNames;
    public final SparseArray<Object> trackInfo;
    public boolean captionsEnabled;

    /**
     * Reads preferences and settings once to fix the DVR size, the storage location and the
     * captions flag, then registers with the service and the settings.
     */
    public TvInputSessionImpl(Context context, TunerChannelDataManager tunerChannelDataManager) {
        super(context, tunerChannelDataManager);
        this.isBuffering = false;
        TimeUnit.DAYS.toMillis(14L);
        this.durationMs = 0L;
        this.playbackParams = new PlaybackParams();
        this.currentRecordingId = null;
        this.useExternalStorage = false;
        this.dvrEnabled = true;
        this.timeShiftActive = false;
        this.selectedSubtitleIndex = -1;
        this.playerState = 1;
        this.surfaceAttached = false;
        this.isSeekPending = false;
        this.playbackVolume = 1.0f;
        this.seekTimeMs = 0L;

        this.loadErrorListener = new MediaSourceEventListener() {
            @Override
            public final void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                    MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                // Reports only when the load ran longer than 50000 ms or was cancelled, and only
                // with an error and a live player.
                if (loadEventInfo.loadDurationMs > 50000L || wasCanceled) {
                    if (player != null && error != null) {
                        handlePlaybackError(error);
                    }
                }
            }
        };

        this.context = context;
        // The handler is built with this session as its Callback, so every message below is
        // handled by handleMessage on the main thread.
        this.handler = new Handler(Looper.getMainLooper(), this);
        this.playbackParams.setSpeed(1.0f);

        String[] bitrateValues = PrefsHelper.bitrateValues;
        int bitrateIndex = PrefsHelper.getBitrateIndex(context);
        // Example: if the selected entry is "500", the DVR may use 500 MiB. If the entry is empty,
        // the size is 0 and no DVR cache is built.
        this.diskSizeMb = TextUtils.isEmpty(bitrateValues[bitrateIndex]) ? 0 : Integer.parseInt(bitrateValues[bitrateIndex]);
        this.captioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);

        // The external-storage preference is read only below API 30. A preference read failure
        // counts as false.
        if (Build.VERSION.SDK_INT < 30) {
            boolean useExternalStorage;
            try {
                useExternalStorage = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("timeshift_use_ext_storage", false);
            } catch (Exception e) {
                e.printStackTrace();
                useExternalStorage = false;
            }
            this.useExternalStorage = useExternalStorage;
        } else {
            this.useExternalStorage = false;
        }

        this.dvrMode = AppSettings.getMode();
        this.dvrEnabled = this.dvrMode == 1;
        File cacheDir = null;
        // With DVR and external storage both chosen, the external cache is used only when storage
        // is mounted and removable; otherwise cacheDir stays null and DVR is disabled. In every
        // other case the internal cache directory is used.
        if (this.dvrEnabled && this.useExternalStorage) {
            boolean isExternalStorageAvailable = "mounted".equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable();
            if (isExternalStorageAvailable) {
                cacheDir = context.getExternalCacheDir();
            }
        } else {
            cacheDir = context.getCacheDir();
        }

        this.cacheDir = cacheDir;
        this.dvrDisabled = this.cacheDir == null;
        this.lastSeekMs = Long.MIN_VALUE;
        this.lastPauseMs = Long.MIN_VALUE;
        this.lastBufferMs = Long.MIN_VALUE;
        this.toastHelper = new ToastHelper(context);
        this.trackList = new ArrayList<>();
        this.trackNames = new SparseArray<>();
        this.trackInfo = new SparseArray<>();
        // Starts from the system caption setting. The framework can later change it through
        // setCaptionsEnabled.
        this.captionsEnabled = this.captioningManager.isEnabled();
        // Posted to the base class's handler. releaseSession posts the matching task with false.
        mainHandler.post(new ServiceTask(this, true));
        // The settings listener is a single static slot, so the session created most recently is
        // the one that receives setting changes.
        AppSettings.listener = this;
    }

    @Override
    public final void pause() {
        if (TvUtils.ensureBilling(this.context)) {
            handler.sendEmptyMessage(4);
            isPaused = true;
        }
    }

    @Override
    public final void resume() {
        handler.sendEmptyMessage(5);
        isPaused = false;
    }

    @Override
    public final void seekTo(long timeMs) {
        if (TvUtils.ensureBilling(this.context)) {
            int pausedFlag = this.isPaused ? 1 : 0;
            Long timeValue = timeMs;
            handler.obtainMessage(6, pausedFlag, 0, timeValue).sendToTarget();
        }
    }

    @Override
    public final boolean tuneToUri(Uri uri) {
        if (uri != null && uri.toString().contains("preview_program")) {
            String programPath = uri.getLastPathSegment();
            uri = Uri.parse("content://com.galmetix.media.tv/channel/" + programPath);
        }

        if (this.handler.hasMessages(1062)) {
            this.handler.removeMessages(1062);
        }

        // Recordings count from 1, so their session time equals the player position plus 1. Live
        // channels count from the wall-clock tune time.
        long baseMs = this.currentRecordingId != null ? 1L : System.currentTimeMillis();
        this.baseTimeMs = baseMs;
        this.latestTimeMs = baseMs;

        if (uri == null) {
            stopAndRelease();
            return false;
        }

        currentChannel = null;
        retryCount = 0;
        // Clears every queued message, including retries, surface attaches and trick-play steps,
        // so nothing from the previous tune acts on the new one.
        handler.removeCallbacksAndMessages(null);
        executeOrPostRunnable(new StartTask(this));
        SystemClock.elapsedRealtime();
        isPaused = false;
        super.tuneToUri(uri);
        return true;
    }

    @Override
    public final void tuneToChannel(ChannelInfo channel) {
        if (channel != null) {
            currentChannel = channel;
            currentRecordingId = null;
            currentRecording = null;

            // The obj is only the old player's identity hash. Case 1020 itself just calls
            // prepareSource unless another 1020 is queued.
            postMessage(1020, System.identityHashCode(player));

            if (dvrEnabled) {
                executeOrPostRunnable(new PlayerTask(this, 3));
            }
        } else {
            showNotice(R.string.channel_stream_failure);
        }
    }

    @Override
    public final void tuneToRecording(ProgramInfo recording) {
        currentRecordingId = Long.toString(recording.id);
        currentRecording = recording;
        currentChannel = null;
        String recordingUrl = currentRecording.recordingDataUri;
        File recordingPath = new File(recordingUrl != null ? Uri.parse(recordingUrl).getPath() : "");
        FileCacheStorage fileStorage = new FileCacheStorage(recordingPath, false);
        // The tracks are read first with false. When that list is empty they are read again with
        // true, and if both are empty the duration stays 0.
        List<CacheModel.TrackInfo> cachedTracks = fileStorage.readTracks(false);

        if (cachedTracks.isEmpty()) {
            cachedTracks = fileStorage.readTracks(true);
        }

        Long durationUs;
        long recordingDurationMs;
        if (!cachedTracks.isEmpty() && (durationUs = cachedTracks.get(0).format.getLong("durationUs")) != null) {
            recordingDurationMs = durationUs / 1000L;
        } else {
            recordingDurationMs = 0L;
        }
        durationMs = recordingDurationMs;

        postMessage(1020, System.identityHashCode(player));
        executeOrPostRunnable(new PlayerTask(this, 3));
    }

    public final void pausePlayer() {
        // Stops any trick-play stepping (1011) and end watching (1012) before pausing. isNearLive
        // reads the player, so callers must make sure it exists, as case 4 does.
        Handler handler = this.handler;
        handler.removeMessages(1012);
        handler.removeMessages(1011);

        // The player is paused only when it is within 5 s of the rewind bound or past it.
        // Otherwise the call returns without pausing.
        if (!isNearLive()) {
            return;
        }

        this.playbackParams.setSpeed(1.0f);
        this.player.player.setPlayWhenReady(false);
    }

    public final void resumePlayer() {
        // Needs a non-null player. It cancels stepping and end watching, then restores normal
        // speed and starts playback.
        Handler handler = this.handler;
        handler.removeMessages(1012);
        handler.removeMessages(1011);
        this.playbackParams.setSpeed(1.0f);
        this.player.player.setPlayWhenReady(true);
    }

    public final void handlePlaybackError(Exception exception) {
        // Decides whether an error stops playback or is retried. It picks a message to show and
        // then schedules a 1062 retry unless one is already pending. Errors while nothing is tuned
        // are ignored.
        if (currentChannel == null && currentRecordingId == null) {
            return;
        }

        if (currentRecordingId != null) {
            seekTimeMs = getCurrentPositionMs() + 5000L;
        }

        Handler handler = this.handler;
        Context context = this.context;

        if (context != null && player != null) {
            boolean showErrors = true;
            String errorMessage = "";

            if (exception != null && exception.getMessage() != null) {
                String message;
                if (exception instanceof ExoPlaybackException) {
                    ExoPlaybackException playbackError = (ExoPlaybackException) exception;
                    int errorType = playbackError.type;
                    // For type 0 (source errors), a failure to find an extractor or to open the
                    // file releases the player and sets state 2 without scheduling any retry.
                    if (errorType == 0) {
                        message = "";
                        try {
                            playbackError.getSourceException().getMessage();
                            message = playbackError.getSourceException().getMessage();

                            if (message != null && (message.contains("None of the available extractors")
                                    || message.contains("open failed"))) {
                                handler.removeMessages(1062);
                                releasePlayer();
                                setPlayerState(2);
                                return;
                            }
                        } catch (Exception sourceEx) {
                            sourceEx.printStackTrace();
                        }
                    } else if (errorType == 1) {
                        try {
                            playbackError.getRendererException().getMessage();
                            if (playbackError.getRendererException().getMessage().equals("Error decoding (see logcat)")) {
                                message = "";
                            } else {
                                message = playbackError.getRendererException().getMessage();
                            }
                        } catch (Exception rendererEx) {
                            rendererEx.printStackTrace();
                            message = "";
                        }
                    } else if (errorType == 2) {
                        try {
                            playbackError.getUnexpectedException().getMessage();
                            message = playbackError.getUnexpectedException().getMessage();
                        } catch (Exception unexpectedEx) {
                            unexpectedEx.printStackTrace();
                            message = "";
                        }
                    } else {
                        message = "";
                    }
                } else {
                    message = exception.getMessage();
                }

                System.out.println("onError: " + message);

                // A missing message halves retryDelayMs and becomes "none", which skips the toast
                // entirely.
                if (message == null) {
                    retryDelayMs /= 2;
                    message = "none";
                }

                // Messages containing "null", "http" or "unexpected" are not shown. errorMessage
                // then stays empty, and the toast, if one is shown, carries only the generic retry
                // text.
                if (!message.toLowerCase().contains("null")
                        && !message.toLowerCase().contains("http")
                        && !message.toLowerCase().contains("unexpected")) {
                    errorMessage = message;
                }

                // Decoder and "unexpected" texts also halve the retry delay. Two halvings in one
                // call take 6000 down to 1500.
                if (errorMessage.toLowerCase().contains("unexpected")
                        || errorMessage.toLowerCase().contains("decod")) {
                    retryDelayMs /= 2;
                    errorMessage = "none";
                }
            }

            // The "streamerrors" preference decides whether the toast is shown. As written, the
            // toast appears when that preference reads false.
            if (!errorMessage.equals("none")) {
                try {
                    showErrors = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("streamerrors", true);
                } catch (Exception prefsEx) {
                    prefsEx.printStackTrace();
                }

                if (!showErrors) {
                    Toast.makeText(
                            context,
                            context.getString(R.string.stream_failure_retry) + "\n" + errorMessage,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        }

        // The obj carries the failing player's identity hash. Because of the pending-message
        // check, a burst of errors yields a single retry.
        if (!handler.hasMessages(1062)) {
            handler.sendMessageDelayed(
                    handler.obtainMessage(1062, Integer.valueOf(System.identityHashCode(player))),
                    retryDelayMs
            );
        }
    }

    public final void removeTracksOfType(int trackType) {
        // Removes entries through the iterator so the list can shrink while it is being walked.
        // Only the caller republishes the list.
        Iterator<TvTrackInfo> iterator = trackList.iterator();

        while (iterator.hasNext()) {
            try {
                TvTrackInfo track = iterator.next();

                if (track.type == trackType) {
                    iterator.remove();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void prepareSource() {
        // Publishes an empty track list first so that tracks from the previous stream vanish
        // before the new player reports its own.
        ArrayList<TvTrackInfo> trackList = this.trackList;
        if (trackList != null) {
            trackList.clear();
            trackNames.clear();
            trackInfo.clear();
            updateTrackList(trackList);
        }

        SystemClock.elapsedRealtime();
        // Leaves this.player null. If the method returns early below, the player stays null until
        // a later 1020, 1024 or 1062 message.
        releasePlayer();
        SystemClock.elapsedRealtime();

        if (currentChannel == null && currentRecordingId == null) {
            return;
        }

        Object[] formatArgs = new Object[0];
        MediaSource mediaSource = null;
        if (player != null) {
            String stateMessage = z.H(null, formatArgs);
            new IllegalStateException(stateMessage);
            TextUtils.isEmpty(null);
            if (!TextUtils.isEmpty(stateMessage)) {
                TextUtils.isEmpty("Illegal State");
            }
        }

        Uri sourceUri = null;
        ProgramInfo recording;

        // The channel branch runs unless this is a recording with no channel set. In the recording
        // branch, the recording's data URI becomes the source.
        if (currentRecordingId == null || (recording = currentRecording) == null || currentChannel != null) {
            ChannelInfo channel = currentChannel;
            if (channel == null) {
                // Nothing to play.
                return;
            }

            try {
                // For service type 1007, a BackgroundTask is also started asynchronously before
                // the URL is resolved.
                if (channel.serviceType == 1007) {
                    Context context = this.context;
                    Context serviceContext = CTvInputService.appContext;
                    AsyncTask2.runAsync(new BackgroundTask(context, 1));
                }

                ChannelInfo tunedChannel = currentChannel;
                // For service type 1007 with the local "/ch/" prefix, the real URL is loaded with
                // a 10 s wait. On failure a toast asks for a rescan and sourceUri stays null.
                if (tunedChannel.serviceType == 1007 && tunedChannel.getStream().getUrl().startsWith("http://localhost/ch/")) {
                    try {
                        String streamUrl = currentChannel.getStream().getUrl();
                        sourceUri = Uri.parse((String) AsyncTask2.runAsync(new StringLoadTask(context, streamUrl)).getWithTimeout(10));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, context.getString(R.string.stream_failure_retry)
                                + "\nJellyfin Stream not found Require Rescan", Toast.LENGTH_SHORT).show();
                    }
                } else if (!currentChannel.getStream().getUrl().startsWith("http://localhost/ch/")) {
                    timeShiftActive = false;
                    try {
                        sourceUri = Uri.parse(currentChannel.getStream().getUrl());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    sourceUri = PortalClient.getInstance().resolveStreamUri(context, currentChannel.getStream().getUrl());
                    timeShiftActive = true;
                    lastDataTimeMs = System.currentTimeMillis();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                String recordingUrl = recording.recordingDataUri;
                if (recordingUrl != null) {
                    sourceUri = Uri.parse(recordingUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        System.currentTimeMillis();
        timeShiftSource = null;

        // Picks the cache for the player to read through: the recording file for recordings, or a
        // new DvrCache when DVR is on, usable and at least 50 MiB.
        if (currentRecordingId != null) {
            String recordingUrl = currentRecording.recordingDataUri;
            String recordingPath = recordingUrl != null ? Uri.parse(recordingUrl).getPath() : "";
            File recordingFile = new File(recordingPath);
            FileCacheStorage fileStorage = new FileCacheStorage(recordingFile, false);
            timeShiftSource = new CacheModel(fileStorage);
        } else if (dvrEnabled && !dvrDisabled) {
            int diskSizeMb = this.diskSizeMb;
            if (diskSizeMb >= 50) {
                // Example: a diskSizeMb of 500 gives a limit of 524,288,000 bytes. If the cache
                // reports no space even for 0 bytes, DVR is disabled for this session and the user
                // is told.
                if ((dvrCache = new DvrCache(context, cacheDir, diskSizeMb * 1048576L)).hasSpaceFor(0L)) {
                    timeShiftSource = new CacheModel(dvrCache);
                } else {
                    dvrDisabled = true;
                    showNotice(R.string.disk_full_dvr_disabled);
                    Context appContext = context;
                    String toastMessage = appContext.getString(R.string.disk_full_dvr_disabled);
                    Toast.makeText(appContext, toastMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }

        // The new manager reports back to this session. It is assigned to this.player only after
        // the source is prepared.
        PlayerManager player = new PlayerManager(context, this);
        Objects.toString(player.player.getApplicationLooper());
        player.subtitleCallback = this;

        // A null source releases the new manager and leaves this.player null. The next surface set
        // (1024) then calls prepareSource again.
        if (sourceUri == null) {
            player.callback = null;
            player.player.release();
            return;
        }

        String scheme = sourceUri.getScheme();
        String uriStr = sourceUri.toString();
        CaptionSampleStream captionSource;

        // Local recording files are served by CaptionSampleStream from timeShiftSource, using the
        // stored duration.
        if (scheme != null && uriStr != null && scheme.toLowerCase().equals("file")
                && uriStr.toLowerCase().contains("recording")) {
            long duration = durationMs;
            captionSource = new CaptionSampleStream(timeShiftSource, this, duration);
        } else if (uriStr != null) {
            // A "|" splits the URL from extra data. The part before it is played, and the whole
            // URI is given to QueryParamParser, whose map becomes the request headers. Each call
            // waits at most 2 s.
            int pipeIndex = sourceUri.toString().indexOf("|");
            HashMap<String, String> headersMap = new HashMap<>();
            new HashMap<>();

            if (pipeIndex > 0) {
                uriStr = pipeIndex > 0 ? sourceUri.toString().substring(0, pipeIndex) : sourceUri.toString();

                try {
                    headersMap = (HashMap<String, String>) AsyncTask2.runAsync(new QueryParamParser(sourceUri)).getWithTimeout(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // StreamUrlResolver may rewrite the URL, waiting at most 2 s. If it throws,
                    // the unresolved URL is kept.
                    uriStr = (String) StreamUrlResolver.resolveUrl(context, uriStr).getWithTimeout(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (uriStr != null) {
                    sourceUri = Uri.parse(uriStr);
                }
            } else {
                try {
                    uriStr = (String) StreamUrlResolver.resolveUrl(context, uriStr).getWithTimeout(2);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }

                if (uriStr != null) {
                    sourceUri = Uri.parse(uriStr);
                }
            }

            // The resolved URL can carry its own "|" section, so it is split again and its headers
            // replace the earlier ones.
            int separatorIndex = sourceUri.toString().indexOf("|");

            if (separatorIndex > 0) {
                String mainUrl = separatorIndex > 0 ? sourceUri.toString().substring(0, separatorIndex) : sourceUri.toString();

                try {
                    headersMap = (HashMap<String, String>) AsyncTask2.runAsync(new QueryParamParser(sourceUri)).getWithTimeout(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mainUrl != null) {
                    sourceUri = Uri.parse(mainUrl);
                }
            }

            // A non-empty User-Agent header replaces the user agent from preferences and is
            // removed from the map, so it is not sent twice.
            String userAgent = PrefsHelper.getUserAgent(context);
            if (headersMap != null && headersMap.size() > 0
                    && headersMap.get("User-Agent") != null
                    && !TextUtils.isEmpty(headersMap.get("User-Agent"))) {
                userAgent = headersMap.get("User-Agent");
                headersMap.remove("User-Agent");
            }

            // The new helper is not kept. The factories and the context used below are read from
            // PlayerHelper's static members.
            new PlayerHelper(context, userAgent, headersMap);

            // Because && binds tighter than ||, a direct source is built for an HTTP recording, or
            // whenever DVR is off or disabled. Every other case goes through the time-shift cache.
            if (currentRecordingId != null && currentRecording != null && currentChannel == null
                    && scheme != null && scheme.toLowerCase().startsWith("htt")
                    || !dvrEnabled || dvrDisabled) {
                MediaSourceEventListener eventListener = this.loadErrorListener;
                if (sourceUri == null) {
                    mediaSource = null;
                } else {
                    // Initial bandwidth estimates are derived from the network country.
                    Context helperContext = PlayerHelper.appContext;
                    Context applicationContext = helperContext == null ? null : helperContext.getApplicationContext();
                    new DefaultBandwidthMeter.Builder(applicationContext)
                            .setSlidingWindowMaxWeight(2000)
                            .setResetOnNetworkTypeChange(true)
                            .build();
                    DefaultDataSource.Factory dataSourceFactory = PlayerHelper.getDataSourceFactory();

                    try {
                        // Content types follow Media3's C constants: 0 is DASH, 1 SmoothStreaming,
                        // 2 HLS and 4 other. A last path segment ending in ".m3u" is forced to
                        // HLS.
                        PlayerHelper.contentType = Util.inferContentType(sourceUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        int lastDot = sourceUri.getLastPathSegment().lastIndexOf('.');
                        if (lastDot >= 0) {
                            String extension = sourceUri.getLastPathSegment().substring(lastDot + 1);
                            if (extension != null && extension.equals("m3u")) {
                                PlayerHelper.contentType = 2;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // These preferences are combined into Media3 TS payload-reader flags. Example:
                    // allowing non-IDR keyframes and ignoring splice info gives 1 | 16 = 17.
                    int extractorFlags = (PrefsHelper.allowNonIdrKeyframes(PlayerHelper.appContext) ? 1 : 0)
                            | (PrefsHelper.detectAccessUnits(PlayerHelper.appContext) ? 8 : 0)
                            | (PrefsHelper.enableHdmvDtsAudio(PlayerHelper.appContext) ? 64 : 0)
                            | (PrefsHelper.ignoreSpliceInfo(PlayerHelper.appContext) ? 16 : 0);
                    int contentType = PlayerHelper.contentType;

                    // Each known type gets its own factory and the load error listener. Any other
                    // value leaves mediaSource null.
                    if (contentType == 0) {
                        mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(sourceUri));
                        mediaSource.addEventListener(new Handler(Looper.myLooper()), eventListener);
                    } else if (contentType == 1) {
                        mediaSource = new SsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(sourceUri));
                        mediaSource.addEventListener(new Handler(Looper.myLooper()), eventListener);
                    } else if (contentType == 2) {
                        // HLS uses the TS flags and allows chunkless preparation, so playback can
                        // start from playlist information without first loading a segment.
                        DefaultHlsExtractorFactory hlsExtractorFactory = new DefaultHlsExtractorFactory(extractorFlags, true);
                        HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(dataSourceFactory);
                        hlsFactory.setExtractorFactory(hlsExtractorFactory);
                        hlsFactory.setAllowChunklessPreparation(true);
                        mediaSource = hlsFactory.createMediaSource(MediaItem.fromUri(sourceUri));
                        mediaSource.addEventListener(new Handler(Looper.myLooper()), eventListener);
                    } else if (contentType == 4) {
                        // Progressive streams get constant-bitrate seeking, the TS flags, and a
                        // check every 1 MiB on whether to keep loading.
                        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                        extractorsFactory.setConstantBitrateSeekingEnabled(true);
                        extractorsFactory.setTsExtractorFlags(extractorFlags);
                        DefaultLoadErrorHandlingPolicy loadErrorPolicy = new DefaultLoadErrorHandlingPolicy();
                        MediaItem mediaItem = MediaItem.fromUri(sourceUri);
                        // The factory's DRM provider builds a session manager only when the media
                        // item carries a DRM configuration; otherwise DRM is unsupported.
                        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                                .setLoadErrorHandlingPolicy(loadErrorPolicy)
                                .setContinueLoadingCheckIntervalBytes(1048576)
                                .createMediaSource(mediaItem);
                        mediaSource.addEventListener(new Handler(Looper.myLooper()), eventListener);
                    } else {
                        mediaSource = null;
                    }
                }
                captionSource = null;
            } else {
                // This is the DVR path: the network source is read through CaptionSampleStream,
                // which also writes into timeShiftSource.
                DefaultDataSource.Factory dataSourceFactory = PlayerHelper.getDefaultDataSourceFactory();
                captionSource = new CaptionSampleStream(
                        sourceUri, dataSourceFactory, timeShiftSource, this, loadErrorListener);
            }
        } else {
            captionSource = null;
        }

        // The direct media source is used when one exists. Otherwise the caption stream is wrapped
        // in RecordingMediaSource.
        MediaSource source = mediaSource == null && captionSource != null ? new RecordingMediaSource(captionSource) : mediaSource;

        try {
            player.player.setMediaSource(source);
            player.player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            PlayerManager.PlaybackCallback callback = player.callback;

            if (callback != null) {
                ((TvInputSessionImpl) callback).handlePlaybackError(e);
            }
        }

        long pendingSeekMs = this.seekTimeMs;
        // Applies a resume position left by an error on a recording. The value is cleared so that
        // a later rebuild does not seek again.
        if (pendingSeekMs > 0L) {
            player.seekTo(pendingSeekMs);
            this.seekTimeMs = 0L;
        }

        this.player = player;
        // Clearing the flag lets message 1003 attach the surface to the new player. The 1018
        // watchdog starts after 4 s and then repeats every 500 ms.
        surfaceAttached = false;
        handler.removeMessages(1018);
        handler.sendEmptyMessageDelayed(1018, 4000L);
    }

    public final void releasePlayer() {
        // Does nothing when there is no player. The callback is cleared before release so that
        // late errors from the old player cannot schedule retries.
        if (player != null) {
            executeOrPostRunnable(new PlayerTask(this, 2));

            PlayerManager currentPlayer = player;
            currentPlayer.surface = null;
            currentPlayer.player.setVideoSurface(null);
            player.player.stop();
            PlayerManager releasedPlayer = player;
            releasedPlayer.callback = null;
            ExoPlayer exoPlayer = releasedPlayer.player;
            if (exoPlayer != null) {
                exoPlayer.removeListener(releasedPlayer);
                releasedPlayer.player.release();
                releasedPlayer.player = null;
            }
            player = null;
            // Restores the idle state: normal speed, no surface attached and no pending seek.
            playerState = 1;
            playbackParams.setSpeed(1.0f);
            surfaceAttached = false;
            isSeekPending = false;
            lastSeekMs = Long.MIN_VALUE;
            lastPauseMs = Long.MIN_VALUE;
            lastBufferMs = Long.MIN_VALUE;
        }
    }

    public final void stopAndRelease() {
        // Clears every queued message, then queues 1023 for the base class, releases the player
        // and reports state 0.
        Handler handler = this.handler;

        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(1023);
        releasePlayer();
        setPlayerState(0);
    }

    public final void addVideoTrack(int width, int height, float sarRatio) {
        // Keeps at most one video entry: the old one is removed, the new one is published and then
        // selected through TrackTask.
        removeTracksOfType(1);

        ArrayList<TvTrackInfo> trackInfoList = trackList;
        trackInfoList.add(new TvTrackInfo(1, "v", null, 0, 0, width, height, sarRatio));

        updateTrackList(trackInfoList);

        executeOrPostRunnable(new TrackTask(this, 1, "v"));
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Track selection. trackId carries a letter prefix and the group index, so "a2" gives
            // 2. Audio (type 0) and subtitles (type 2) are overridden only when the index differs
            // from the current one.
            case 1: {
                int trackType = msg.arg1;
                String trackId = (String) msg.obj;

                if (this.player == null) {
                    return false;
                }

                if (currentChannel == null && this.currentRecordingId == null) {
                    return true;
                }

                int trackGroupIndex = trackId != null ? Integer.parseInt(trackId.substring(1)) : -1;

                if (trackType == 0) {
                    if (trackId != null) {
                        try {
                            PlayerManager audioPlayer = this.player;
                            if (trackGroupIndex != audioPlayer.getRendererSupport(audioPlayer.getRendererIndex(1))) {
                                PlayerManager selectingPlayer = this.player;
                                selectingPlayer.overrideTrack(selectingPlayer.getRendererIndex(1), trackGroupIndex);
                            }

                            executeOrPostRunnable(new TrackTask(this, trackType, trackId));
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                } else if (trackType == 2) {
                    if (trackId != null) {
                        // A subtitle id is honored only if it is in trackList. It then becomes
                        // selectedSubtitleIndex, while a null id turns subtitles off and stores
                        // -1.
                        for (TvTrackInfo nextTrack : this.trackList) {
                            if (nextTrack.id.equals(trackId)) {
                                PlayerManager subtitlePlayer = this.player;
                                if (subtitlePlayer != null && trackGroupIndex != subtitlePlayer.getRendererSupport(subtitlePlayer.getRendererIndex(3))) {
                                    PlayerManager selectingPlayer = this.player;
                                    selectingPlayer.overrideTrack(selectingPlayer.getRendererIndex(3), trackGroupIndex);
                                }

                                this.selectedSubtitleIndex = trackGroupIndex;
                                executeOrPostRunnable(new TrackTask(this, trackType, trackId));
                                break;
                            }
                        }
                    } else {
                        executeOrPostRunnable(new TrackTask(this, trackType, null));
                        this.selectedSubtitleIndex = -1;
                    }
                }

                return true;
            }

            case 10: {
                // Settings change. A full DVR disk disables DVR first. Only a change that turns
                // DVR on or off rebuilds the player, so going from mode 2 to mode 0 just records
                // the new mode.
                this.handler.removeMessages(10);
                int mode = AppSettings.getMode();
                DvrCache cache = this.dvrCache;

                if (cache != null && !cache.hasSpaceFor(0L)) {
                    this.dvrDisabled = true;
                    this.showNotice(R.string.disk_full_dvr_disabled);
                    return false;
                }

                int previousMode = this.dvrMode;
                if (mode != previousMode) {
                    boolean wasDvr = previousMode == 1;
                    boolean isDvr = mode == 1;
                    this.dvrMode = mode;

                    if (isDvr != wasDvr) {
                        this.dvrEnabled = isDvr;
                        AppSettings.setMode(isDvr ? 1 : 0, this.context);
                        postMessage(1020, System.identityHashCode(this.player));
                    }
                }

                return true;
            }

            case 1035: {
                Uri uri = (Uri) msg.obj;

                // The check is true only for the last of several queued 1035 messages, so quick
                // repeats handle only the final URI. Otherwise it mirrors tuneToUri, but it also
                // releases the player.
                if (!this.handler.hasMessages(1035)) {
                    this.handler.removeMessages(1035);

                    if (uri != null && uri.toString().contains("preview_program")) {
                        uri = Uri.parse("content://com.galmetix.media.tv/channel/" + uri.getLastPathSegment());
                    }

                    if (this.handler.hasMessages(1062)) {
                        this.handler.removeMessages(1062);
                    }

                    long baseMs = this.currentRecordingId != null ? 1L : System.currentTimeMillis();
                    this.baseTimeMs = baseMs;
                    this.latestTimeMs = baseMs;

                    if (uri == null) {
                        stopAndRelease();
                        return false;
                    }

                    currentChannel = null;
                    retryCount = 0;
                    this.handler.removeCallbacksAndMessages(null);
                    executeOrPostRunnable(new StartTask(this));
                    releasePlayer();
                    SystemClock.elapsedRealtime();
                    isPaused = false;
                }

                return true;
            }

            case 1062: {
                ((Integer) msg.obj).intValue();
                Handler handler = this.handler;

                // Debounced retry. Tries one through five rebuild at once; the sixth sets state 2
                // and queues 1020 after 30 s. retryCount is not reset there, so each later failure
                // waits another 30 s until the next tune.
                if (!handler.hasMessages(1062)) {
                    handler.removeMessages(1062);

                    if (++this.retryCount <= 5) {
                        prepareSource();
                    } else {
                        this.setPlayerState(2);
                        handler.sendEmptyMessageDelayed(1020, 30000L);
                    }
                }

                return true;
            }

            case 4:
                if (this.player != null) {
                    this.pausePlayer();
                }

                return true;

            case 5:
                if (this.player != null) {
                    this.resumePlayer();
                }

                return true;

            case 6: {
                // Converts absolute time to player time. Example: a base of 1,000,000 and a target
                // of 1,030,000 seek to 30,000.
                long seekTimeValue = (Long) msg.obj;

                if (this.player != null) {
                    this.handler.removeMessages(1012);
                    this.handler.removeMessages(1011);
                    this.player.seekTo((int) (seekTimeValue - this.baseTimeMs));
                }

                return true;
            }

            case 7: {
                PlaybackParams params = (PlaybackParams) msg.obj;

                // Speeds of 1 or more are always accepted. Slower or reverse speeds are accepted
                // only near the rewind bound. A speed of 1 resumes, and any other speed pauses and
                // starts 1011 stepping.
                if (this.player != null && (isNearLive() || !(params.getSpeed() < 1.0f))) {
                    this.playbackParams = params;
                    float speed = params.getSpeed();
                    Handler handler = this.handler;
                    handler.removeMessages(1012);

                    if (speed == 1.0f) {
                        handler.removeMessages(1011);
                        resumePlayer();
                    } else if (!handler.hasMessages(1011)) {
                        this.player.player.setPlayWhenReady(false);
                        float position = this.player.getPosition();
                        // The first target is the position plus speed times the step, where the
                        // step is max(500 / max(|speed| as int, 1), 20) ms. Example: speed 4 gives
                        // a step of 125 and a target 500 ms ahead; speed -2 gives 250 and 500 ms
                        // back.
                        handler.sendMessage(handler.obtainMessage(1011,
                                (int) (speed * Math.max(500 / Math.max((int) Math.abs(this.playbackParams.getSpeed()), 1), 20) + position),
                                0));
                    }
                }

                return true;
            }

            case 1003: {
                int playerHash = (Integer) msg.obj;

                // Runs only for the last queued 1003, and only while something is tuned and the
                // surface has not yet been given to this player.
                if (!this.handler.hasMessages(1003)) {
                    this.handler.removeMessages(1003);

                    if (currentChannel != null || this.currentRecordingId != null) {
                        PlayerManager currentPlayer = this.player;
                        if (currentPlayer == null || System.identityHashCode(currentPlayer) != playerHash) {
                            PlayerManager otherPlayer = this.player;
                            if (otherPlayer != null) {
                                System.identityHashCode(otherPlayer);
                            }
                        }

                        if (this.surface != null && !this.surfaceAttached) {
                            this.player.player.setPlayWhenReady(true);
                            this.player.player.getPlaybackState();
                            PlayerManager volumePlayer = this.player;
                            float volume = this.playbackVolume;
                            volumePlayer.player.setVolume(volume);
                            this.player.player.setPlayWhenReady(true);
                            PlayerManager trackPlayer = this.player;
                            TrackSelectionArray selections = trackPlayer.player.getCurrentTrackSelections();

                            boolean hasVideoGroups = false;
                            // Looks for a renderer of Media3 type 2 (video) that has a selection.
                            // If none exists, state 4 is reported; otherwise state 3 is reported
                            // unless buffering is underway.
                            for (int rendererIndex = 0; rendererIndex < selections.length; rendererIndex++) {
                                if (trackPlayer.player.getRendererType(rendererIndex) == 2 && selections.get(rendererIndex) != null) {
                                    hasVideoGroups = true;
                                    break;
                                }
                            }

                            if (!hasVideoGroups) {
                                this.setPlayerState(4);
                            } else if (!this.isBuffering) {
                                this.setPlayerState(3);
                            }

                            if (this.player != null) {
                                Context context = this.context;
                                boolean debugEnabled;

                                try {
                                    debugEnabled = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("VideoDebugerEnabled", false);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    debugEnabled = false;
                                }

                                // The debug overlay is built only when the "VideoDebugerEnabled"
                                // preference is on. Its started flag keeps it from registering
                                // twice.
                                if (debugEnabled) {
                                    DebugOverlay debugOverlay = new DebugOverlay(this.context, this.player.player, this.debugViewGroup);
                                    ExoPlayer overlayPlayer = debugOverlay.player;
                                    View debugView = debugOverlay.view;
                                    if (!debugOverlay.started) {
                                        debugOverlay.started = true;
                                        debugView.setVisibility(View.VISIBLE);
                                        debugOverlay.helper = new DebugTextViewHelper(overlayPlayer, debugOverlay.textView);
                                        overlayPlayer.addListener(debugOverlay);
                                        debugOverlay.update();
                                    }
                                }
                            }

                            PlayerManager attachedPlayer = this.player;
                            Surface currentSurface = attachedPlayer.surface = this.surface;
                            attachedPlayer.player.setVideoSurface(currentSurface);
                            this.surfaceAttached = true;
                            return true;
                        }
                    }
                }

                return true;
            }

            case 1004:
                // Drops every queued message and releases the player.
                this.handler.removeCallbacksAndMessages(null);
                releasePlayer();
                return true;

            case 1011: {
                // Trick-play step. arg1 is the target position in player time. Each step seeks
                // there and schedules the next target at speed times step later, until the speed
                // returns to 1.
                int seekPosition = msg.arg1;

                if (this.player != null) {
                    this.handler.removeMessages(1011);

                    if (this.playbackParams.getSpeed() != 1.0f) {
                        int playbackState = this.player.player.getPlaybackState();

                        if (playbackState == 3 || playbackState == 2) {
                            long requestedPosition = seekPosition;

                            // Example: base 1,000,000 and latestTimeMs 1,010,000 put the bound at
                            // 10,000. Rewinding to 8,000 seeks to 10,000 at speed 1, while a
                            // faster-than-1 speed is clamped to 10,000 and keeps stepping.
                            if (requestedPosition < latestTimeMs - baseTimeMs) {
                                if (!(playbackParams.getSpeed() > 1.0f)) {
                                    this.player.seekTo(latestTimeMs - baseTimeMs);
                                    this.playbackParams.setSpeed(1.0f);
                                    return true;
                                }
                                seekPosition = (int) (latestTimeMs - baseTimeMs);
                            } else if (requestedPosition > System.currentTimeMillis() - baseTimeMs
                                    && playbackParams.getSpeed() > 0.0f) {
                                this.player.seekTo(System.currentTimeMillis() - baseTimeMs);
                                this.playbackParams.setSpeed(1.0f);
                                return true;
                            }

                            long seekDelay = Math.max(500 / Math.max((int) Math.abs(playbackParams.getSpeed()), 1), 20);

                            // While the player is buffering (state 2), no seek is issued; the
                            // target still advances and is checked again after 20 ms.
                            if (this.player.player.getPlaybackState() != 2) {
                                this.player.seekTo(seekPosition);
                            } else {
                                seekDelay = 20L;
                            }

                            float position = seekPosition;
                            int nextPosition = (int) (playbackParams.getSpeed() * seekDelay + position);
                            Handler handler = this.handler;
                            handler.sendMessageDelayed(handler.obtainMessage(1011, nextPosition, 0), seekDelay);
                        }
                    }
                }

                return true;
            }

            case 1012: {
                if (this.player != null) {
                    // Every 250 ms, this resumes normal play once a live stream reaches the
                    // present going forward or the rewind bound going backward. A recording is
                    // paused at its end or at 0.
                    long now = System.currentTimeMillis();
                    long position = getCurrentPositionMs();

                    if (this.currentRecordingId == null) {
                        if (position >= now && playbackParams.getSpeed() > 0.0f
                                || position <= latestTimeMs && playbackParams.getSpeed() < 0.0f) {
                            resumePlayer();
                            return true;
                        }
                    } else if (position >= durationMs || position <= 0L) {
                        pausePlayer();
                        return true;
                    }

                    this.handler.sendEmptyMessageDelayed(1012, 250L);
                }

                return true;
            }

            case 1024: {
                Handler handler = this.handler;

                // Fires after the surface changes. Debounced, it builds a player only if none
                // exists.
                if (!handler.hasMessages(1024)) {
                    handler.removeMessages(1024);

                    if (this.player == null) {
                        prepareSource();
                    }
                }

                return true;
            }

            case 1025: {
                // Rebuilds audio entries from the current mapped track info, one per group of the
                // audio renderer, with id "a" plus the index and the first format's language,
                // channel count and sample rate.
                PlayerManager audioPlayer = this.player;

                if (audioPlayer != null) {
                    int trackCount = audioPlayer.getTrackGroupCount(audioPlayer.getRendererIndex(1));

                    if (trackCount > 0) {
                        removeTracksOfType(0);
                    }

                    ArrayList<TvTrackInfo> trackInfoList = this.trackList;
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        PlayerManager formatPlayer = this.player;
                        int rendererIndex = formatPlayer.getRendererIndex(1);
                        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = formatPlayer.trackSelector.getCurrentMappedTrackInfo();
                        Format format;
                        if (mappedTrackInfo != null) {
                            format = mappedTrackInfo.getTrackGroups(rendererIndex).get(trackIndex).getFormat(0);
                        } else {
                            format = null;
                        }

                        StaticHolder holder = trackNames.get(trackIndex);
                        String language;
                        // The language comes from the format first, then from the trackNames
                        // entry, then from the fallback call below.
                        if (!TextUtils.isEmpty(format.language)) {
                            language = format.language;
                        } else if (holder != null && !TextUtils.isEmpty(StaticHolder.value)) {
                            language = StaticHolder.value;
                        } else {
                            language = null;
                        }

                        String trackId = "a" + trackIndex;
                        androidx.media3.common.util.Assertions.checkNotNull(trackId);

                        if (language == null) {
                            language = androidx.activity.a0_2.c("unknown Language ", trackIndex);
                        }

                        trackInfoList.add(new TvTrackInfo(0, trackId, language, format.channelCount, format.sampleRate, 0, 0, 1.0f));
                    }

                    if (trackCount > 0) {
                        updateTrackList(trackInfoList);
                    }
                }

                return true;
            }

            case 1017: {
                long position = (Long) msg.obj;

                if (this.player != null) {
                    // Each reported player position moves the rewind bound. When playback is more
                    // than 5 s before that bound, normal play is restored.
                    this.latestTimeMs = position;

                    if (!isNearLive()) {
                        PlayerManager currentPlayer = this.player;
                        int playbackState = currentPlayer.player.getPlaybackState();

                        // When behind latestTimeMs, playback is forced back to normal at 1× unless
                        // the state is 2 or 3 with play-when-ready set and the speed is at least 1.
                        if (!((playbackState == 3 || playbackState == 2) && currentPlayer.player.getPlayWhenReady())
                                || playbackParams.getSpeed() < 1.0f) {
                            this.player.player.setPlayWhenReady(true);
                            this.player.player.getPlaybackState();
                            this.playbackParams.setSpeed(1.0f);
                        }
                    }
                }

                return true;
            }

            case 1018: {
                // Watchdog for live channels, rescheduled every 500 ms. A pause or seek older than
                // staleThresholdMs without buffering schedules a retry.
                if (currentChannel != null && this.player != null) {
                    if (timeShiftActive && TunerUtils.toRoundedMinutes(System.currentTimeMillis() - lastDataTimeMs) > 1) {
                        lastDataTimeMs = System.currentTimeMillis();
                    }

                    this.player.player.getBufferedPosition();
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    long lastPause = lastPauseMs;
                    long pauseElapsed = lastPause != Long.MIN_VALUE ? elapsedRealtime - lastPause : lastPause;
                    long lastSeek = lastSeekMs;
                    long seekElapsed = lastSeek != Long.MIN_VALUE ? elapsedRealtime - lastSeek : lastSeek;
                    long staleThreshold = staleThresholdMs;
                    boolean isStale = pauseElapsed > staleThreshold || seekElapsed > staleThreshold;
                    Handler handler = this.handler;

                    if (isStale && !this.isBuffering) {
                        if (!handler.hasMessages(1062)) {
                            handler.sendMessageDelayed(handler.obtainMessage(1062,
                                    Integer.valueOf(System.identityHashCode(this.player))), retryDelayMs);
                        }
                    } else if (!isStale && this.isBuffering) {
                        long lastBuffer = lastBufferMs;
                        // The whole condition is true exactly when isSeekPending is set. In that
                        // case, buffering is cleared, the pending retry is dropped and a
                        // SessionTask runs.
                        if ((lastBuffer != Long.MIN_VALUE && elapsedRealtime - lastBuffer > staleThreshold
                                || isSeekPending) && isSeekPending) {
                            handler.removeMessages(1062);
                            isBuffering = false;
                            executeOrPostRunnable(new SessionTask(this));
                        }
                    }

                    staleThresholdMs = 200000;
                    retryDelayMs = 6000;
                    handler.sendEmptyMessageDelayed(1018, 500L);
                }

                return true;
            }

            case 1019:
                ((Integer) msg.obj).intValue();
                return true;

            case 1020: {
                Handler handler = this.handler;

                // Debounced rebuild: only the last queued 1020 calls prepareSource.
                if (!handler.hasMessages(1020)) {
                    handler.removeMessages(1020);
                    prepareSource();
                }

                return true;
            }

            case 1021:
                // A true value runs PlayerTask mode 3 and a false value runs mode 2.
                executeOrPostRunnable(new PlayerTask(this, !((Boolean) msg.obj) ? 2 : 3));
                return true;

            default:
                return super.handleMessage(msg);
        }
    }

    @Override
    public final View onCreateOverlayView() {
        Context context = this.context;
        LayoutInflater inflater = LayoutInflater.from(context);

        this.overlayView = inflater.inflate(R.layout.player_overlay_view, null);
        this.debugViewGroup = (ViewGroup) this.overlayView.findViewById(R.id.debug_view_group);
        TextView debugTextView = (TextView) this.overlayView.findViewById(R.id.debug_text_view);
        this.subtitleView = (SubtitleView) this.overlayView.findViewById(R.id.subtitle_view);

        if (this.subtitleView == null) {
            Log.wtf("CTvInputSessionImplV2", "mSubtitleView = NULL?!");
        }

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        Math.max(context.getResources().getDimension(R.dimen.subtitle_minimum_font_size),
                Math.min(point.x, point.y) * 0.0533f);
        CaptioningManager captioningManager = this.captioningManager;
        androidx.media3.ui.CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
        captioningManager.getFontScale();

        try {
            // An exception here, for example from a missing subtitle view, is only logged, and the
            // overlay is still returned.
            this.subtitleView.setUserDefaultStyle();
            this.subtitleView.setUserDefaultTextSize();
            this.overlayView.bringToFront();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.overlayView;
    }

    @Override
    public final void releaseSession() {
        // The 1004 sent here is removed again right away unless it was already handled. The player
        // is released inline with the same steps as releasePlayer, except that PlayerTask mode 2
        // is not run.
        mainHandler.post(new ServiceTask(this, false));
        super.releaseSession();

        Handler handler = this.handler;

        handler.sendEmptyMessage(1004);
        handler.removeCallbacksAndMessages(null);

        PlayerManager currentPlayer = this.player;

        if (currentPlayer != null) {
            currentPlayer.surface = null;
            currentPlayer.player.setVideoSurface(null);
            player.player.stop();
            handler.removeCallbacksAndMessages(null);
            PlayerManager releasedPlayer = player;
            releasedPlayer.callback = null;
            ExoPlayer exoPlayer = releasedPlayer.player;
            if (exoPlayer != null) {
                exoPlayer.removeListener(releasedPlayer);
                releasedPlayer.player.release();
                releasedPlayer.player = null;
            }
            player = null;

            playerState = 1;
            playbackParams.setSpeed(1.0f);

            surfaceAttached = false;
            isSeekPending = false;

            lastSeekMs = Long.MIN_VALUE;
            lastPauseMs = Long.MIN_VALUE;
            lastBufferMs = Long.MIN_VALUE;
        }
    }

    @Override
    public final void onSelectTrack(int trackType, String trackId) {
        Handler handler = this.handler;

        // A request is dropped while an earlier track selection is still queued.
        if (!handler.hasMessages(1)) {
            handler.obtainMessage(1, trackType, 0, trackId).sendToTarget();
        }
    }

    @Override
    public final void setCaptionsEnabled(boolean enabled) {
        this.captionsEnabled = enabled;

        PlayerManager renderer = this.player;
        // Acts only when the subtitle renderer has track groups. It re-applies the saved index
        // when enabling, and passes -1 to turn subtitles off.
        if (renderer != null && renderer.getTrackGroupCount(renderer.getRendererIndex(3)) > 0) {
            if (enabled && this.selectedSubtitleIndex > -1) {
                PlayerManager renderer1 = this.player;
                renderer1.overrideTrack(renderer1.getRendererIndex(3), this.selectedSubtitleIndex);
            } else {
                PlayerManager renderer2 = this.player;
                renderer2.overrideTrack(renderer2.getRendererIndex(3), -1);
            }
        }
    }

    @Override
    @TargetApi(24)
    public final void onTuneUri(Uri uri) {
        Context context = this.context;
        // A failed billing check or a null URI stops playback and releases the player. Otherwise
        // the paused flag is cleared and the base class tunes.
        if (!TvUtils.ensureBilling(context)) {
            stopAndRelease();
            return;
        }

        if (uri == null) {
            stopAndRelease();
            return;
        }

        SystemClock.elapsedRealtime();
        this.isPaused = false;

        if (TvUtils.ensureBilling(context)) {
            super.onTuneUri(uri);
        }
    }

    @Override
    public final void setPlaybackParams(PlaybackParams params) {
        // Runs only when the billing check passes. The params are applied later by message 7.
        if (TvUtils.ensureBilling(this.context)) {
            params.getSpeed();
            postMessage(7, params);
        }
    }

    @Override
    public final PlayerManager getPlayer() {
        return this.player;
    }

    @Override
    public final void onReleaseRequested() {
        releasePlayer();
    }

    public final long getCurrentPositionMs() {
        // Returns session time as base plus player position; for example, a base of 1,000,000 and
        // a position of 30,000 give 1,030,000. With no player it returns the base, and in state 4
        // it returns durationMs plus base. If an exception is thrown, the wall clock is returned.
        PlayerManager player = this.player;
        long currentPositionMs = player != null ? player.getPosition() + this.baseTimeMs : this.baseTimeMs;

        try {
            if (currentChannel != null || this.playerState != 4) {
                return this.playerState == 4 ? (durationMs + baseTimeMs) : currentPositionMs;
            }

            return durationMs + baseTimeMs;
        } catch (Exception e) {
            currentPositionMs = System.currentTimeMillis();
            e.printStackTrace();
            return currentPositionMs;
        }
    }

    public final boolean isNearLive() {
        // Needs a non-null player. Example: with the bound 60,000 after the base, a position of
        // 56,000 gives 61,000 and returns true, while 50,000 returns false.
        long offset = this.player.getPosition() + 5000L;
        return offset >= this.latestTimeMs - this.baseTimeMs;
    }

    public final void onBufferingPercent(int percent) {
        // Above 40 percent, a retry is scheduled unless one is already pending. For recordings,
        // the retry resumes 5 s past the current position.
        if (percent > 40) {
            Handler handler = this.handler;

            if (!handler.hasMessages(1062)) {
                if (this.currentRecordingId != null) {
                    this.seekTimeMs = getCurrentPositionMs() + 5000L;
                }

                handler.sendMessageDelayed(
                        handler.obtainMessage(1062, Integer.valueOf(System.identityHashCode(this.player))),
                        retryDelayMs
                );
            }
        }
    }

    public final void updateVideoSize(int width, int height, float pixelRatio) {
        Context context = this.context;
        // Live channels ignore 0x0 sizes. Recordings report the screen size when it can be read,
        // and otherwise the decoded size.
        if (currentChannel != null) {
            if ((0L == width) && (0L == height)) {
                return;
            }
            addVideoTrack(width, height, pixelRatio);
        }

        if (currentRecordingId != null) {
            int screenWidth = -1;
            int screenHeight = -1;
            try {
                screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ((screenWidth > -1) && (screenHeight > -1)) {
                addVideoTrack(screenWidth, screenHeight, 1.0f);
            } else {
                addVideoTrack(width, height, pixelRatio);
            }
        }
    }

    public final void postMessage(int type, Object data) {
        // Wraps the data in a message for this session's handler, so it is handled on the main
        // thread.
        this.handler.obtainMessage(type, data).sendToTarget();
    }

    public final void showNotice(int messageResId) {
        Context appContext = this.context;

        // Shows the notice only while a player exists, titled with the notice string.
        if (appContext != null && this.player != null) {
            String text = appContext.getString(messageResId);
            String title = appContext.getResources().getString(R.string.notice);
            toastHelper.showToast(text, title);
        }
    }

    @Override
    public final void onSpeedModeChanged(boolean enabled) {
        postMessage(1021, enabled);
    }

    @Override
    public final void onDiskTooSlow() {
        // Disables DVR and queues an immediate 1062. That rebuild sees dvrDisabled and builds a
        // direct source without the cache.
        showNotice(R.string.disk_too_slow_dvr_disabled);
        dvrDisabled = true;
        postMessage(1062, System.identityHashCode(player));
    }

    @Override
    public final void onMediaDataAvailable() { }

    @Override
    public final void onBytesTransferred(long bytes, long elapsedMs, int source) { }

    @Override
    public final void onPlayerPosition(long playerPositionMs) {
        // Moves position reports onto the handler thread, where case 1017 updates the rewind
        // bound.
        postMessage(1017, playerPositionMs);
    }

    @Override
    public final void onSkipSilenceEnabledChanged(boolean enabled) { }

    @Override
    public final void setPlayerState(int state) {
        // Keeps isBuffering equal to state 2 before the base class sees the change.
        isBuffering = state == 2;
        super.setPlayerState(state);
    }

    @Override
    public final void onPlaybackEnded() { }

    @Override
    public final boolean onSetSurface(Surface surface) {
        // Stores the surface and queues 1024, which builds a player if none exists. Message 1003
        // later attaches this surface.
        this.surface = surface;
        this.handler.sendEmptyMessage(1024);
        return super.onSetSurface(surface);
    }

    @Override
    public final void onBufferReleased() { }

    @Override
    public final long getPosition() {
        return getCurrentPositionMs();
    }

    @Override
    public final long getLiveEdge() {
        // Pulls the bound down to the current position when it runs ahead. Example: latestTimeMs
        // 1,050,000 with a position of 1,040,000 becomes 1,040,000.
        if (latestTimeMs > getCurrentPositionMs()) {
            latestTimeMs = getCurrentPositionMs();
        }

        return latestTimeMs;
    }
}
