/*
 * Records a TV channel's stream to a file and keeps a matching recorded-program row in the TV
 * provider up to date. The public entry points tuneToUri, onStartRecording and releaseSession only
 * post messages, and handleMessage runs each step on the session's own HandlerThread. The state
 * field moves from 1 (idle) to 3 (tuned, set by message 1) to 4 (recording, set by message 2), and
 * releaseResources resets it to 1. Message 2 resolves the stream URL, builds a Recorder that
 * writes into a FileCacheStorage, inserts the row, and schedules prepare (3), space checks (5) and
 * progress updates (8). Load errors and interruptions stop the recorder and schedule message 9,
 * which starts again with a new file until the retry limit is reached.
 */
package app.playback;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import app.player.PlayerHelper;
import app.player.Recorder;
import app.player.SampleStream;
import app.playlist.PrefsHelper;
import prefs.SettingsPrefs;
import app.recording.MediaStorageMonitor;
import app.stream.resolve.QueryParamParser;
import app.stream.resolve.StreamUrlResolver;
import tvcontract.ChannelUriHelper;
import app.tvinput.ChannelLookup;
import tvinput.BaseTvInputService;
import async.AsyncTask2;
import com.galmetix.media.tv.EpgXml;
import com.galmetix.media.tv.M3uFragment;
import com.galmetix.media.tv.StartRecordingAction;
import com.galmetix.media.tv.UpdateProgressAction;
import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ProgramInfo;
import com.solrorio.tuner.util.AppUtils;
import com.solrorio.tuner.util.ToastHelper;
import com.solrorio.tuner.util.TunerUtils;
import com.google.crypto.tink.shaded.protobuf.StorageMonitorHolder;

import media.cache.CacheListener;
import media.cache.CacheModel;
import media.cache.FileCacheStorage;

import androidx.media3.datasource.DefaultDataSource;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import app.json.PortalClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class RecordingSession extends BaseTvInputService.Session
        implements CacheListener, SampleStream.Listener, SampleStream.PrepareCallback, Handler.Callback {

    /**
     * Incremented once per constructed session and never decremented here, so it counts sessions
     * created in this process.
     */
    public static final AtomicInteger sessionCount;
    public static final long RETRY_DELAY_MS;
    public static final long SPACE_CHECK_INTERVAL_MS;
    public static final long PROGRESS_INTERVAL_MS;
    public static final String[] PROGRAM_PROJECTION;
    public static final int RESTART_DELAY_MS;
    public static final long RETRY_RESET_AFTER_MS;

    /**
     * Refreshed by the space-check message while a portal-resolved stream is recording.
     */
    public long lastPortalResolveTime;
    public Uri recordedProgramUri;
    public ChannelInfo channel;
    public ProgramInfo program;
    public File recordingFile;
    public FileCacheStorage cacheStorage;
    public Uri programUri;
    public Uri channelUri;
    public String seriesId;
    public long startTimeMs;
    public long endTimeMs;
    public boolean recording;
    public Recorder recorder;
    /**
     * Seeded from System.nanoTime in the constructor and used only to make recording file names
     * distinct.
     */
    public final Random random = new Random();
    /**
     * True when the channel URL had the local portal prefix and was resolved through PortalClient.
     */
    public boolean portalStream = false;
    /**
     * Session state: 1 idle, 3 tuned and ready to start, 4 recording. Message 1 accepts only 1 or
     * 2, and message 2 accepts only 3.
     */
    public int state = 1;

    // Stops the recording when a load error occurs after enough data or on cancellation.
    public final MediaSourceEventListener loadErrorListener = new MediaSourceEventListener() {
        @Override
        public final void onLoadError(int windowIndex, MediaSource.MediaPeriodId periodId, LoadEventInfo loadInfo,
                MediaLoadData loadData, IOException error, boolean wasCanceled) {
            // Errors after more than 50,000 bytes, or on cancellation, are treated as an
            // interruption. Earlier errors are left to the Recorder. The call passes the
            // wall-clock time, which is far above the 15,000,000 threshold in
            // onRecordingInterrupted, so this path keeps the file and schedules a restart.
            if (loadInfo.bytesLoaded > 50000L || wasCanceled) {
                RecordingSession session = RecordingSession.this;
                if (session.recorder != null && session.recording) {
                    session.onRecordingInterrupted(System.currentTimeMillis(), false);
                }
            }
        }
    };

    public final Context context;
    public final String inputId;
    public final Handler handler;
    public MediaStorageMonitor storageMonitor;
    public String title;
    /**
     * Number of restarts in this session. Once above zero, the inserted row's title gets an "
     * R(n)" suffix and is marked PARTIAL.
     */
    public int restartCount;
    /**
     * Consecutive restart attempts. Message 9 gives up once this exceeds 8, and
     * onRecordingInterrupted resets it after a run longer than RETRY_RESET_AFTER_MS.
     */
    public int retryCount;
    /**
     * Created non-reference-counted, so each acquire only extends the 60-second timeout instead of
     * stacking holds.
     */
    public final PowerManager.WakeLock wakeLock;

    static {
        TimeUnit hours = TimeUnit.HOURS;
        TimeUnit seconds = TimeUnit.SECONDS;
        hours.convert(1L, seconds);
        sessionCount = new AtomicInteger();
        RETRY_DELAY_MS = seconds.toMillis(4L);
        SPACE_CHECK_INTERVAL_MS = seconds.toMillis(10L);
        PROGRESS_INTERVAL_MS = seconds.toMillis(15L);
        // Columns read from the programs table when a recording starts; ProgramInfo.fromCursor
        // builds the program from this cursor.
        PROGRAM_PROJECTION = new String[]{"channel_id", "title", "season_title", "episode_title", "season_display_number",
                "episode_display_number", "short_description", "poster_art_uri", "thumbnail_uri", "broadcast_genre",
                "canonical_genre", "content_rating", "start_time_utc_millis", "end_time_utc_millis", "video_width",
                "video_height", "internal_provider_data"};
        ArrayList<String> columns = new ArrayList<>(Arrays.asList(PROGRAM_PROJECTION));
        columns.add("series_id");
        String[] extendedProjection = columns.toArray(new String[0]);
        // Delay before a restart message 9 is handled after an interruption.
        RESTART_DELAY_MS = 6000;
        RETRY_RESET_AFTER_MS = seconds.toMillis(50L);
    }

    public RecordingSession(Context context, String inputId) {
        super(context);
        this.context = context;
        this.inputId = inputId;
        // Each session owns one HandlerThread, and this class is the handler's callback, so every
        // message below runs serially on that thread until message 6 quits its looper.
        HandlerThread handlerThread = new HandlerThread("CTvRecordingSessionV2");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper(), this);
        this.random.setSeed(System.nanoTime());
        sessionCount.getAndIncrement();
        // The storage monitor lives in a static holder and is shared by all sessions; only the
        // first session constructs it. A construction failure leaves storageMonitor null.
        if (this.storageMonitor == null) {
            try {
                if (StorageMonitorHolder.monitor == null) {
                    StorageMonitorHolder.monitor = new MediaStorageMonitor(context);
                }
                this.storageMonitor = StorageMonitorHolder.monitor;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.title = null;
        this.restartCount = 0;
        this.retryCount = 0;
        this.wakeLock = ((PowerManager) this.context.getSystemService("power"))
                .newWakeLock(805306394, "CTvRecordingSessionV2::MyWakelockTag");
        // Non-reference-counting means that repeated acquire calls from messages 8 and 9 do not
        // need matching releases.
        this.wakeLock.setReferenceCounted(false);
        if (!this.wakeLock.isHeld()) {
            this.wakeLock.acquire(60000L);
        }
    }

    @Override
    public final boolean tuneToUri(Uri uri) {
        // Message 1 checks the channel and space on the session thread.
        handler.obtainMessage(1, 0, 0, uri).sendToTarget();
        return true;
    }

    @Override
    public final void onStartRecording(Uri programUri) {
        // Message 2 opens the stream and inserts the recorded-program row.
        handler.obtainMessage(2, programUri).sendToTarget();
    }

    @Override
    public final void releaseSession() {
        super.releaseSession();
        // Message 6 releases the recorder and quits the session thread.
        handler.sendEmptyMessage(6);
    }

    @Override
    public final void onRecordingFinished(ChannelInfo channelInfo) {
        // The row is marked FINISHED here, on the caller's thread, before message 4 stops the
        // recorder on the session thread.
        markFinished(System.currentTimeMillis(), recordingSize());
        this.handler.sendEmptyMessage(4);
        try {
            if (channelInfo.getTitle() != null) {
                this.title = channelInfo.getTitle();
            }
        } catch (Exception unused) {
        }
        // The recorded-program URI from the latest successful message 2 is passed on, so the
        // dispatched action refers to the row just finished.
        Uri uri = this.recordedProgramUri;
        dispatch(new EpgXml(this, uri));
        showNotice(this.context.getResources().getString(com.solrorio.tv.R.string.dvr_notification_endrecording, this.title));
    }

    public final void showNotice(String str) {
        Context context = this.context;
        boolean z = false;
        try {
            // Notices are off unless the dvr_notices preference is true. A failure reading
            // preferences also leaves them off.
            z = SettingsPrefs.getPrefs(context).getBoolean("dvr_notices", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (z) {
            new ToastHelper(context).showToastWithIcon(str,
                    context.getResources().getString(com.solrorio.tv.R.string.dvr_notification_title),
                    context.getDrawable(com.solrorio.tv.R.drawable.ic_launcher));
        }
    }

    @Override
    public final boolean handleMessage(Message message) {
        Handler handler = this.handler;
        Context context = this.context;
        switch (message.what) {
            case 1: {
                Uri uri = (Uri) message.obj;
                int attempt = message.arg1;
                // Uses RESTART_DELAY_MS as a message code and clears any pending message with that
                // code before tuning.
                if (handler.hasMessages(RESTART_DELAY_MS)) {
                    handler.removeMessages(RESTART_DELAY_MS);
                }
                boolean ready;
                int currentState = this.state;
                // Tuning is refused while a recording (state 4) is in progress, and reports error
                // 0.
                if (currentState != 1 && currentState != 2) {
                    notifyError(0);
                    ready = false;
                } else {
                    this.channelUri = uri;
                    this.channel = ChannelLookup.resolveChannel(context.getContentResolver(), uri);
                    if (this.channel == null) {
                        notifyError(0);
                        ready = false;
                    } else if (this.storageMonitor.hasEnoughSpace()) {
                        this.state = 3;
                        ready = true;
                    } else {
                        notifyError(1);
                        ready = false;
                    }
                }
                if (ready) {
                    // After a successful check the state is always 3 here, so the retry counter is
                    // cleared and the start action is dispatched.
                    if (this.state == 3) {
                        this.retryCount = 0;
                        dispatch(new StartRecordingAction(this, uri));
                    } else if (attempt < 8) {
                        handler.sendMessageDelayed(handler.obtainMessage(1, attempt + 1, 0, uri), RETRY_DELAY_MS);
                    } else {
                        notifyError(2);
                        releaseResources();
                    }
                }
                return true;
            }
            case 2: {
                Uri uri = (Uri) message.obj;
                boolean started = false;
                setup:
                {
                    if (this.state != 3) {
                        notifyError(0);
                        break setup;
                    }
                    File file = null;
                    // No file is chosen without enough space. The null file then leads to error 1
                    // and a release.
                    if (this.storageMonitor.hasEnoughSpace()) {
                        File recordingDirectory = this.storageMonitor.getRecordingDirectory();
                        long currentTimeMillis = System.currentTimeMillis();
                        int nextInt = this.random.nextInt();
                        // The name is the current time and a random int in zero-padded hex joined
                        // by an underscore, so each restart writes to a new file.
                        String name = String.format(Locale.ENGLISH, "%016x_%016x",
                                Long.valueOf(currentTimeMillis), Integer.valueOf(nextInt));
                        file = new File(recordingDirectory, name);
                    }
                    this.recordingFile = file;
                    if (file == null) {
                        notifyError(1);
                        break setup;
                    }
                    this.programUri = uri;
                    // A recording needs either a program URI or a channel URI. Restarts pass a
                    // null program URI and rely on the channel URI kept from tuning.
                    if (uri == null && this.channelUri == null) {
                        notifyError(0);
                        break setup;
                    }
                    this.channel = ChannelLookup.resolveChannel(context.getContentResolver(), this.channelUri);
                    Uri parse = Uri.parse(this.channel.getStream().getUrl());
                    this.portalStream = false;
                    // Channel URLs with the local portal prefix are not played directly;
                    // PortalClient turns them into a real stream URI, and the resolve time is
                    // recorded.
                    if (this.channel.getStream().getUrl().startsWith("http://localhost/ch/")) {
                        parse = PortalClient.getInstance().resolveStreamUri(context, this.channel.getStream().getUrl());
                        this.portalStream = true;
                        this.lastPortalResolveTime = System.currentTimeMillis();
                    }
                    if (parse == null) {
                        notifyError(0);
                        break setup;
                    }
                    String streamUrl = parse.toString();
                    // Text after a "|" is parsed by QueryParamParser into the map later given to
                    // PlayerHelper, and only the part before it is sent to StreamUrlResolver. Both
                    // lookups wait at most 2 time units, and a failure is only printed. If the
                    // resolved URL is null, the start is abandoned.
                    int indexOf = parse.toString().indexOf("|");
                    HashMap hashMap = new HashMap<>();
                    if (indexOf > 0) {
                        streamUrl = parse.toString().substring(0, indexOf);
                        try {
                            hashMap = (HashMap) AsyncTask2.runAsync(new QueryParamParser(parse)).getWithTimeout(2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            streamUrl = (String) StreamUrlResolver.resolveUrl(context, streamUrl).getWithTimeout(2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (streamUrl == null) {
                            break setup;
                        }
                    } else {
                        try {
                            streamUrl = (String) StreamUrlResolver.resolveUrl(context, streamUrl).getWithTimeout(2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (streamUrl == null) {
                            break setup;
                        }
                    }
                    Uri parse2 = Uri.parse(streamUrl);
                    // The resolved URL may carry its own "|" suffix. In that case the suffix
                    // replaces the map and is cut off before the Uri is used.
                    int indexOf2 = parse2.toString().indexOf("|");
                    if (indexOf2 > 0) {
                        String substring = indexOf2 > 0 ? parse2.toString().substring(0, indexOf2) : parse2.toString();
                        try {
                            hashMap = (HashMap) AsyncTask2.runAsync(new QueryParamParser(parse2)).getWithTimeout(2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        parse2 = Uri.parse(substring);
                    }
                    String userAgent = PrefsHelper.getUserAgent(context);
                    // A non-empty User-Agent entry overrides the preference value and is removed
                    // from the map, so it is passed only as the user-agent argument.
                    if (hashMap != null && hashMap.size() > 0 && hashMap.get("User-Agent") != null
                            && !TextUtils.isEmpty((CharSequence) hashMap.get("User-Agent"))) {
                        userAgent = (String) hashMap.get("User-Agent");
                        hashMap.remove("User-Agent");
                    }
                    // Recorded data goes into a FileCacheStorage on recordingFile. The Recorder
                    // pulls from the default data source factory that PlayerHelper sets up with
                    // the user agent and map.
                    this.cacheStorage = new FileCacheStorage(this.recordingFile, true);
                    new PlayerHelper(context, userAgent, hashMap);
                    DefaultDataSource.Factory dataSourceFactory = PlayerHelper.getDefaultDataSourceFactory();
                    CacheModel cacheSink = new CacheModel(this.cacheStorage);
                    Recorder newRecorder = new Recorder(parse2, dataSourceFactory, cacheSink, this, true, this.loadErrorListener);
                    this.recorder = newRecorder;
                    newRecorder.listener = this;
                    newRecorder.handler = handler;
                    this.programUri = uri;
                    // State 4 and recording=true must be set before message 3 is handled, because
                    // message 3 returns without preparing when recording is false.
                    this.state = 4;
                    this.recording = true;
                    handler.sendEmptyMessage(3);
                    ContentResolver contentResolver = context.getContentResolver();
                    Uri queryUri = this.programUri;
                    if (queryUri == null) {
                        // On a restart without a program URI, the program at the midpoint of the
                        // previous window is queried; for example, start 1,000 and end 3,000 give
                        // 500 + 1,500 = 2,000. The halves are summed separately so that large
                        // times do not overflow.
                        long halfStart = this.startTimeMs / 2L;
                        long middle = this.endTimeMs / 2L + halfStart;
                        // Before the first start no times are set, so the current time is used.
                        if (this.startTimeMs == 0L) {
                            middle = System.currentTimeMillis();
                        }
                        queryUri = ChannelUriHelper.buildProgramsUriForChannel(this.channel.id, middle, middle);
                    }
                    ProgramInfo programInfo = null;
                    try (Cursor query = contentResolver.query(queryUri, PROGRAM_PROJECTION, null, null,
                            "start_time_utc_millis, channel_id, end_time_utc_millis")) {
                        // Only the first row in start-time order is used. The column index check
                        // skips series_id when the cursor does not contain it.
                        if (query != null && query.moveToNext()) {
                            programInfo = ProgramInfo.fromCursor(query);
                            int columnIndex = query.getColumnIndex("series_id");
                            if (columnIndex >= 0 && !query.isNull(columnIndex)) {
                                this.seriesId = query.getString(columnIndex);
                            }
                        }
                    }
                    this.program = programInfo;
                    // Without a matching program, the end defaults to a fixed 11,100,000 ms after
                    // now. The start is always reset to now, so the duration of each restart
                    // counts from that restart.
                    this.endTimeMs = programInfo != null ? programInfo.endTimeUtcMillis : System.currentTimeMillis() + 11100000L;
                    this.startTimeMs = System.currentTimeMillis();
                    String dataUri;
                    try {
                        dataUri = Uri.fromFile(this.recordingFile).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        dataUri = null;
                    }
                    if (dataUri == null) {
                        notifyError(1);
                        break setup;
                    }
                    try {
                        ProgramInfo current = this.program;
                        // The program title is preferred and the channel title is the fallback.
                        // This title is used in notices and in the restart suffix.
                        this.title = current != null && current.getTitle() != null ? this.program.getTitle() : this.channel.getTitle();
                    } catch (Exception unused) {
                    }
                    ProgramInfo programInfo2 = this.program;
                    long channelId = this.channel.id;
                    long size = recordingSize();
                    long start = this.startTimeMs;
                    long end = this.endTimeMs;
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("input_id", this.inputId);
                    contentValues.put("channel_id", Long.valueOf(channelId));
                    contentValues.put("recording_data_uri", dataUri);
                    contentValues.put("recording_duration_millis", Long.valueOf(end - start));
                    contentValues.put("recording_data_bytes", Long.valueOf(size));
                    contentValues.put("start_time_utc_millis", Long.valueOf(start));
                    contentValues.put("end_time_utc_millis", Long.valueOf(end));
                    try {
                        contentValues.put("series_id", this.seriesId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (programInfo2 != null) {
                        contentValues.putAll(programInfo2.getValues());
                    }
                    // For example, restartCount 2 and title "News" give "News R(2)" with
                    // version_number 2 and state PARTIAL. A first run keeps the program's own
                    // values.
                    if (this.title != null && this.restartCount > 0) {
                        contentValues.put("title", this.title + " R(" + this.restartCount + ")");
                        contentValues.put("version_number", Integer.valueOf(this.restartCount));
                        contentValues.put("state", "PARTIAL");
                    }
                    // If the insert fails there is no row to update, so the start is abandoned
                    // with error 0 and the resources are released.
                    this.recordedProgramUri = context.getContentResolver().insert(ChannelUriHelper.RecordedPrograms.CONTENT_URI, contentValues);
                    if (this.recordedProgramUri == null) {
                        notifyError(0);
                        break setup;
                    }
                    showNotice(context.getResources().getString(com.solrorio.tv.R.string.dvr_notification_startrecording, this.title));
                    // Progress updates start after 15 seconds and space checks after 10. Any
                    // earlier space-check chain is removed first so only one runs.
                    handler.sendEmptyMessageDelayed(8, PROGRESS_INTERVAL_MS);
                    handler.removeMessages(5);
                    handler.sendEmptyMessageDelayed(5, SPACE_CHECK_INTERVAL_MS);
                    started = true;
                }
                if (!started) {
                    releaseResources();
                }
                return true;
            }
            case 3:
                // A stop or release can land between message 2 and this message. Preparing then is
                // skipped.
                if (!this.recording) {
                    return true;
                }
                try {
                    // The session is the PrepareCallback. An IOException ends the recording with
                    // error 0 and releases everything.
                    this.recorder.prepare(this);
                } catch (IOException e) {
                    notifyError(0);
                    releaseResources();
                }
                return true;
            case 4:
                // A finish that arrives when not recording is reported as error 0, and the session
                // is reset.
                if (this.state != 4) {
                    notifyError(0);
                    releaseResources();
                    return true;
                }
                if (this.recording) {
                    stopRecorder();
                }
                return true;
            case 5:
                if (this.portalStream && TunerUtils.toRoundedMinutes(System.currentTimeMillis() - this.lastPortalResolveTime) > 1) {
                    this.lastPortalResolveTime = System.currentTimeMillis();
                }
                if (this.state != 4) {
                    return true;
                }
                // Space is rechecked every 10 seconds while recording. Running out stops the
                // recorder, which marks the row FINISHED, reports error 1 and resets the session.
                if (!this.storageMonitor.hasEnoughSpace()) {
                    if (this.recording) {
                        stopRecorder();
                    }
                    notifyError(1);
                    releaseResources();
                } else {
                    handler.sendEmptyMessageDelayed(5, SPACE_CHECK_INTERVAL_MS);
                }
                return true;
            case 6:
                releaseResources();
                handler.removeCallbacksAndMessages(null);
                // quitSafely lets already due messages finish, but the queue was just cleared, so
                // the thread ends. No message posted after this is handled.
                handler.getLooper().quitSafely();
                return true;
            case 8:
                // Each 15-second tick renews the 60-second wake lock, so it stays held for the
                // whole recording.
                if (!this.wakeLock.isHeld()) {
                    this.wakeLock.acquire(60000L);
                }
                // Pending duplicates are removed before rescheduling, so a single progress chain
                // runs.
                if (handler.hasMessages(8)) {
                    handler.removeMessages(8);
                }
                updateProgress(System.currentTimeMillis(), recordingSize());
                handler.sendEmptyMessageDelayed(8, PROGRESS_INTERVAL_MS);
                return true;
            case 9:
                if (!this.wakeLock.isHeld()) {
                    this.wakeLock.acquire(60000L);
                }
                // If another message 9 is still queued, this one does nothing, so a burst of
                // interruptions leads to one restart.
                if (!handler.hasMessages(9)) {
                    Recorder currentRecorder = this.recorder;
                    if (currentRecorder != null) {
                        currentRecorder.release();
                        this.recorder = null;
                    }
                    this.state = 3;
                    // The state is dropped to 3 so that message 2 accepts the restart, and
                    // restartCount grows so the new row gets the R(n) suffix.
                    this.restartCount++;
                    int retries = this.retryCount;
                    // Up to 9 restarts are attempted (retryCount 0 through 8). The next one
                    // reports error 0 and resets the session.
                    if (retries > 8) {
                        notifyError(0);
                        releaseResources();
                    } else {
                        this.retryCount = retries + 1;
                        Uri restartUri = null;
                        // A null program URI is passed on purpose. Message 2 then finds the
                        // program by time on the channel, and without a channel URI the restart is
                        // dropped.
                        if (this.programUri != null) {
                            restartUri = this.programUri;
                        } else {
                            if (this.channelUri == null) {
                                return true;
                            }
                        }
                        handler.obtainMessage(2, restartUri).sendToTarget();
                    }
                }
                return true;
            default:
                return false;
        }
    }

    public final void notifyError(int reason) {
        showNotice(this.context.getResources().getString(com.solrorio.tv.R.string.dvr_notification_error));
        // Reason codes outside 0 to 2 are clamped to 0; for example 5 becomes 0. Each error also
        // shows the error notice when notices are enabled.
        int code = reason < 0 || reason > 2 ? 0 : reason;
        dispatch(new M3uFragment(this, code));
    }

    public final void releaseResources() {
        Recorder currentRecorder = this.recorder;
        if (currentRecorder != null) {
            currentRecorder.release();
            this.recorder = null;
        }
        // The storage monitor is shared by all sessions and kept, so the next tune can check space.
        this.cacheStorage = null;
        // Back to idle, so a later tune (message 1) is accepted again. The row is not changed
        // here.
        this.state = 1;
        this.recording = false;
    }

    public final void updateProgress(long now, long size) {
        dispatch(new UpdateProgressAction(this));
        ContentValues contentValues = new ContentValues();
        contentValues.put("recording_data_bytes", Long.valueOf(size));
        long duration = now - this.startTimeMs;
        // The duration is written only after more than 120,000 ms, so a 90-second partial
        // recording keeps the duration from the insert. The end time and the PARTIAL state are
        // always refreshed.
        if (duration > 120000L) {
            contentValues.put("recording_duration_millis", Long.valueOf(duration));
        }
        contentValues.put("end_time_utc_millis", Long.valueOf(now));
        contentValues.put("state", "PARTIAL");
        this.context.getContentResolver().update(this.recordedProgramUri, contentValues, null, null);
    }

    public final long recordingSize() {
        File file = this.recordingFile;
        long folderSize = file != null ? AppUtils.folderSize(file) : 0L;
        // Sizes under 10 bytes, including a missing file, are reported as 1,048,576 bytes; for
        // example, a 4-byte file reports 1,048,576.
        return folderSize < 10L ? 1048576L : folderSize;
    }

    public final void onRecordingInterrupted(long time, boolean finished) {
        // Only a session that is recording reacts. Stopping marks the row FINISHED, and the state
        // goes to 1 until message 9 raises it to 3.
        if (this.state == 4) {
            if (this.recording) {
                stopRecorder();
                this.state = 1;
            }
            // An unfinished interruption whose time is below 15,000,000 deletes the file in the
            // background and reports error 0 without restarting.
            if (!finished && time < TimeUnit.MILLISECONDS.toMicros(PROGRESS_INTERVAL_MS)) {
                new DeleteFilesTask().execute(new File[]{this.recordingFile});
                notifyError(0);
            } else {
                if (!finished) {
                    updateProgress(System.currentTimeMillis(), recordingSize());
                    int retries = this.retryCount;
                    long start = this.startTimeMs;
                    // A run that lasted more than 50 seconds past its start is treated as healthy,
                    // so the restart budget starts over.
                    if (retries > 0 && time - start > RETRY_RESET_AFTER_MS) {
                        this.retryCount = 0;
                    }
                    Handler handler = this.handler;
                    // A restart is queued only once, 6 seconds later, even if several
                    // interruptions arrive.
                    if (!handler.hasMessages(9)) {
                        handler.sendEmptyMessageDelayed(9, RESTART_DELAY_MS);
                    }
                }
                if (time == -9223372036854775807L) {
                    System.currentTimeMillis();
                } else {
                    long seconds = time / 1000L;
                }
            }
        }
    }

    /**
     * These player callbacks are required by SampleStream.Listener, and the session takes no
     * action on them.
     */
    @Override
    public final void onLoadingChanged(boolean z) {
    }

    @Override
    public final void onBuffering() {
    }

    @Override
    public final void onPrepared() {
    }

    @Override
    public final void onSeek(long position) {
    }

    /**
     * The row is marked finished only when a recorder existed; recording is cleared and space
     * checks and progress updates stop either way.
     */
    public final void stopRecorder() {
        Recorder currentRecorder = this.recorder;
        if (currentRecorder != null) {
            currentRecorder.release();
            this.endTimeMs = System.currentTimeMillis();
            markFinished(this.endTimeMs, recordingSize());
            this.recorder = null;
        }
        this.recording = false;
        this.handler.removeMessages(5);
        this.handler.removeMessages(8);
    }

    /**
     * Writes the final size, duration and end time. It does nothing before a row has been
     * inserted.
     */
    public final void markFinished(long now, long size) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("recording_data_bytes", Long.valueOf(size));
        contentValues.put("recording_duration_millis", Long.valueOf(now - this.startTimeMs));
        contentValues.put("end_time_utc_millis", Long.valueOf(now));
        contentValues.put("state", "FINISHED");
        if (this.recordedProgramUri != null) {
            this.context.getContentResolver().update(this.recordedProgramUri, contentValues, null, null);
        }
    }

    /**
     * Deletes recordings that were too short to keep, off the session thread. A null or empty
     * argument list does nothing.
     */
    public static final class DeleteFilesTask extends AsyncTask<File, Void, Void> {
        @Override
        public final Void doInBackground(File... files) {
            if (files != null && files.length != 0) {
                for (File file : files) {
                    AppUtils.deleteRecursively(file);
                }
            }
            return null;
        }
    }
}
