/*
 * Runs a media3 ProgressiveMediaSource on its own HandlerThread and copies every extracted sample
 * into a ChunkFactory, which then answers this class's SampleStream reads. prepare() posts source
 * creation to the worker thread. Once media3 prepares the period, onPrepared fixes one format per
 * track group, starts the MSG_EXTRACT loop and notifies the caller on the caller's looper.
 * extract() reschedules itself until every track ends or an IOException arrives; stop() then
 * closes the buffer and reports to owner. release() tears down on the worker, waits for that from
 * other threads, and then frees the buffer and quits the thread.
 */
package app.player;

import android.media.MediaFormat;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.FixedTrackSelection;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import media.cache.CacheModel;
import media.cache.ChunkFactory;
import media.cache.ChunkIoHandler;
import media.cache.PlaybackListener;

/**
 * Pulls the samples of a live stream (media3 extracts them on the worker thread) into the chunk
 * cache, and plays them back from there as a SampleStream: the timeshift buffer. With recording
 * set nothing is played; the cache is a recording's folder and Recorder hears when it stops.
 * state: 0 new, 1 preparing, 2 extracting, 3 stopped, 4 released.
 */
public final class PlaybackController implements SampleStream, Handler.Callback, MediaPeriod.Callback {
    /**
     * prepare() reads this when it builds the retry policy, so a change only affects sources
     * prepared afterwards.
     */
    public static boolean verbose = false;

    /** Timeline of the prepared source; this$0 is the controller it belongs to. */
    public static final class ControllerState {
        public final PlaybackController this$0;
        public Timeline timeline;

        public ControllerState(PlaybackController controller) {
            this.this$0 = controller;
        }
    }

    /**
     * Message codes handled by handleMessage on the worker thread.
     */
    public static final int MSG_CREATE_PERIOD = 1;
    public static final int MSG_EXTRACT = 2;

    public final Uri uri;
    public final DataSource.Factory dataSourceFactory;
    public final CacheModel cache;
    public final ChunkFactory buffer;
    public final boolean recording;
    public final MediaSourceEventListener eventListener;
    public final HandlerThread workerThread;
    public final Handler handler;
    public final ControllerState controllerState = new ControllerState(this);
    /**
     * The same caller instance goes to prepareSource and releaseSource, because media3 matches the
     * release to the caller that prepared the source.
     */
    public final ReadyListener caller = new ReadyListener(controllerState);
    /**
     * Written by the worker and by the releasing thread, and read by the SampleStream callers,
     * hence volatile.
     */
    public volatile int state;
    public volatile boolean waiting = true;
    public MediaSource mediaSource;
    public MediaPeriod period;
    public androidx.media3.exoplayer.source.SampleStream[] streams;
    public boolean[] ended;
    public final List<Format> formats = new ArrayList<>();
    public TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    public PrepareCallback prepareCallback;
    public Handler callbackHandler;
    /**
     * The largest sample time seen across all tracks; it starts at 0 and only grows.
     */
    public volatile long lastExtractedUs;
    /**
     * Set by extract on the worker thread and read by maybeThrowError on the player's thread.
     */
    public volatile IOException error;
    public Recorder owner;
    public final FormatHolder formatHolder = new FormatHolder();
    /**
     * One buffer is reused for every read and cleared before each one.
     */
    public final DecoderInputBuffer sample = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);

    public PlaybackController(Uri uri, DataSource.Factory dataSourceFactory, CacheModel cache, PlaybackListener listener,
            boolean recording, MediaSourceEventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.cache = cache;
        this.recording = recording;
        this.eventListener = eventListener;
        this.buffer = new ChunkFactory(cache, listener, true, recording ? 2 : 0);
        this.workerThread = new HandlerThread("PlaybackController");
        // getLooper() needs the thread to be started, and it waits until the looper exists.
        workerThread.start();
        this.handler = new Handler(workerThread.getLooper(), this);
    }

    @Override
    public final void prepare(PrepareCallback callback) {
        this.prepareCallback = callback;
        Looper looper = Looper.myLooper();
        // prepareCallback later runs on this handler: the looper of the thread calling prepare, or
        // the main looper when that thread has none.
        this.callbackHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        // Marks the controller as preparing before any work is posted.
        state = 1;
        // The source is built and prepared on the worker thread, and its load events are delivered
        // through the worker's handler.
        handler.post(() -> {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(new DebugRetryPolicy(verbose))
                    .createMediaSource(MediaItem.fromUri(uri));
            if (eventListener != null) {
                mediaSource.addEventListener(handler, eventListener);
            }
            mediaSource.prepareSource(caller, null, PlayerId.UNSET);
        });
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Once the controller is released, any message still delivered is consumed and ignored.
        if (state == 4) {
            return true;
        }
        switch (msg.what) {
            case MSG_CREATE_PERIOD: {
                // The timeline has to be in controllerState before this message arrives; only
                // period 0 is used.
                Timeline timeline = controllerState.timeline;
                period = mediaSource.createPeriod(new MediaSource.MediaPeriodId(timeline.getUidOfPeriod(0)),
                        new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), 0L);
                // This controller is the period's callback, so onPrepared and
                // onContinueLoadingRequested follow from here.
                period.prepare(this, 0L);
                return true;
            }
            case MSG_EXTRACT:
                extract();
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void onPrepared(MediaPeriod mediaPeriod) {
        TrackGroupArray groups = mediaPeriod.getTrackGroups();
        int count = groups.length;
        ExoTrackSelection[] selections = new ExoTrackSelection[count];
        TrackGroup[] ownGroups = new TrackGroup[count];
        for (int i = 0; i < count; i++) {
            // Only format 0 of each group is selected, so a group with three variants yields just
            // its first.
            selections[i] = new FixedTrackSelection(groups.get(i), 0);
            Format format = groups.get(i).getFormat(0);
            formats.add(format);
            // Each own group holds only the chosen format, so index i in trackGroups, in formats
            // and in the "track"+i ids all name the same track.
            ownGroups[i] = new TrackGroup(format);
        }
        List<String> ids = trackIds();
        streams = new androidx.media3.exoplayer.source.SampleStream[count];
        ended = new boolean[count];
        // selectTracks fills streams; the retain and reset flag arrays are new all-false arrays.
        mediaPeriod.selectTracks(selections, new boolean[count], streams, new boolean[count], 0L);
        trackGroups = new TrackGroupArray(ownGroups);
        buffer.setTracks(ids, formats);
        if (recording) {
            // A duration of -1 makes writeTrackInfo leave KEY_DURATION out; stop or release writes
            // the final duration later.
            writeTrackInfo(ids, -1L);
        }
        // State is set to 2 before the first MSG_EXTRACT is sent, because extract returns at once
        // in any other state.
        state = 2;
        handler.sendEmptyMessage(MSG_EXTRACT);
        callbackHandler.post(() -> {
            // The state is checked when the task runs on the callback looper, so a release between
            // posting and running suppresses the callback.
            if (state != 4 && prepareCallback != null) {
                prepareCallback.onPrepared();
            }
        });
    }

    @Override
    public final void onContinueLoadingRequested(MediaPeriod source) {
        // Each load request from media3 just triggers another extraction pass.
        handler.sendEmptyMessage(MSG_EXTRACT);
    }

    /** Moves every sample media3 has extracted so far into the cache. */
    public final void extract() {
        if (state != 2) {
            return;
        }
        // Pending passes are dropped first, so at most one stays queued once this pass reschedules
        // itself at the end.
        handler.removeMessages(MSG_EXTRACT);
        boolean readAny = false;
        try {
            // A preparation failure surfaces here as an IOException and goes to the catch below.
            period.maybeThrowPrepareError();
            // Loading is driven with the last extracted time as the playback position, so the
            // loader keeps moving ahead of it.
            period.continueLoading(new LoadingInfo.Builder().setPlaybackPositionUs(lastExtractedUs).build());
            boolean allEnded = true;
            for (int i = 0; i < streams.length; i++) {
                // Ended or missing streams are skipped. allEnded stays true only when every track
                // was skipped, which includes having zero tracks; that stops extraction at once.
                if (ended[i] || streams[i] == null) {
                    continue;
                }
                allEnded = false;
                streams[i].maybeThrowError();
                while (true) {
                    sample.clear();
                    int result = streams[i].readData(formatHolder, sample, 0);
                    // A format read carries no sample, and the formats were fixed in onPrepared,
                    // so the loop simply reads again.
                    if (result == C.RESULT_FORMAT_READ) {
                        continue;
                    }
                    // Any other result, such as nothing read, ends this track's turn for this
                    // pass.
                    if (result != C.RESULT_BUFFER_READ) {
                        break;
                    }
                    if (sample.isEndOfStream()) {
                        ended[i] = true;
                        break;
                    }
                    readAny = true;
                    // With video at 5_000_000 us and audio at 4_980_000 us, the value becomes
                    // 5_000_000.
                    lastExtractedUs = Math.max(lastExtractedUs, sample.timeUs);
                    buffer.writeSample(i, sample);
                }
            }
            // What was read is in the cache now, so media3 may free it.
            period.discardBuffer(lastExtractedUs, false);
            if (allEnded) {
                // finished is true here because every track reached its end of stream.
                stop(true);
                return;
            }
        } catch (IOException e) {
            // The error is stored before stop, so maybeThrowError can report it after the owner
            // has been told.
            error = e;
            stop(false);
            return;
        }
        // After data has flowed the next pass runs straight away; otherwise the loop polls every
        // 10 ms.
        if (readAny) {
            handler.sendEmptyMessage(MSG_EXTRACT);
        } else {
            handler.sendEmptyMessageDelayed(MSG_EXTRACT, 10L);
        }
    }

    /** Ends extraction: the cache is closed for writing and the recorder hears of it. */
    public final void stop(boolean finished) {
        // State 3 makes later passes return early and makes the position getters report end of
        // source.
        state = 3;
        buffer.endOfStream();
        if (recording) {
            // The final duration written is the last extracted time.
            writeTrackInfo(trackIds(), lastExtractedUs);
        }
        if (owner != null) {
            // finished is true when all tracks ended and false after an IOException.
            owner.onStopped(lastExtractedUs, finished);
        }
    }

    public final List<String> trackIds() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < formats.size(); i++) {
            // Ids follow track position ("track0", "track1", …) and must match what setTracks
            // received in onPrepared.
            ids.add("track" + i);
        }
        return ids;
    }

    /** Stores the recorded tracks' formats (with the duration once it is known). */
    public final void writeTrackInfo(List<String> ids, long durationUs) {
        List<CacheModel.TrackInfo> audio = new ArrayList<>();
        List<CacheModel.TrackInfo> video = new ArrayList<>();
        for (int i = 0; i < formats.size(); i++) {
            Format format = formats.get(i);
            MediaFormat mediaFormat;
            // Each track's MediaFormat is built by the audio, video or text builder, chosen by its
            // sample MIME type.
            if (MimeTypes.isAudio(format.sampleMimeType)) {
                mediaFormat = ChunkIoHandler.createAudioFormat(format);
            } else if (MimeTypes.isVideo(format.sampleMimeType)) {
                mediaFormat = ChunkIoHandler.createVideoFormat(format);
            } else {
                mediaFormat = ChunkIoHandler.createTextFormat(format);
            }
            // A negative duration, such as the -1 passed from onPrepared, leaves KEY_DURATION
            // unset.
            if (durationUs >= 0) {
                mediaFormat.setLong(MediaFormat.KEY_DURATION, durationUs);
            }
            (MimeTypes.isAudio(format.sampleMimeType) ? audio : video).add(new CacheModel.TrackInfo(mediaFormat, ids.get(i)));
        }
        // Audio tracks are written with true; every other track, video and text alike, goes in the
        // list written with false.
        try {
            cache.writeTracks(audio, true);
            cache.writeTracks(video, false);
        } catch (IOException e) {
            // A failed write is only printed, and extraction goes on.
            e.printStackTrace();
        }
    }

    @Override
    public final void release() {
        // A second release returns at once.
        if (state == 4) {
            return;
        }
        ConditionVariable done = new ConditionVariable();
        // Teardown runs on the worker thread so it cannot overlap an extraction pass; post returns
        // false once the worker's looper has quit.
        boolean posted = handler.post(() -> {
            // A recording stopped from outside gets its duration stored now.
            if (recording && state == 2) {
                writeTrackInfo(trackIds(), lastExtractedUs);
            }
            state = 4;
            // Queued extraction passes are cleared so none run after the source is released.
            handler.removeCallbacksAndMessages(null);
            if (mediaSource != null) {
                if (period != null) {
                    mediaSource.releasePeriod(period);
                }
                mediaSource.releaseSource(caller);
            }
            done.open();
        });
        // The worker thread skips the wait, since blocking there would stop done from ever being
        // opened; it is skipped too when nothing was posted.
        if (posted && Looper.myLooper() != workerThread.getLooper()) {
            done.block();
        }
        // State is also set here, for the case where the teardown task could not be posted.
        state = 4;
        try {
            // When this thread waited above, the worker has stopped writing by now, so the buffer
            // is released afterwards.
            buffer.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // quitSafely still delivers messages that are already due, and handleMessage ignores them
        // because the state is 4.
        workerThread.quitSafely();
    }

    @Override
    public final void maybeThrowError() {
        if (error != null) {
            // The stored IOException is wrapped in an unchecked exception.
            throw new IllegalStateException(error);
        }
    }

    @Override
    public final TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    @Override
    public final void enable(int track) {
        buffer.enable(track);
    }

    @Override
    public final void disable(int track) {
        buffer.disable(track);
    }

    @Override
    public final long getBufferedPositionUs() {
        // Until stop this is the last extracted time; after stop it is end of source.
        return state == 3 ? C.TIME_END_OF_SOURCE : lastExtractedUs;
    }

    @Override
    public final void seekToUs(long positionUs) {
        buffer.seekToUs(positionUs);
    }

    @Override
    public final long getNextLoadPositionUs() {
        return state == 3 ? C.TIME_END_OF_SOURCE : lastExtractedUs;
    }

    @Override
    public final void setStreamParameters(int track, FormatHolder holder) {
        // Track indexes match the order of formats set in onPrepared.
        holder.format = formats.get(track);
    }

    @Override
    public final int readData(int track, DecoderInputBuffer dest) {
        // Reads, loading and seeking are all served from the chunk buffer, not from media3.
        return buffer.readData(track, dest);
    }

    @Override
    public final boolean continueLoading(long positionUs) {
        return buffer.continueLoading(positionUs);
    }
}
