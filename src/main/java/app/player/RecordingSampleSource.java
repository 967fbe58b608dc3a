/*
 * Serves a cached recording's tracks to a SelectingMediaPeriod. prepare runs loadTask on the
 * calling thread, which reads the recording's stored track list and turns each entry into a Format
 * and a TrackGroup. It then builds a ChunkFactory for those tracks and calls the stored prepare
 * callback. Reading, seeking, loading and enabling or disabling tracks are all handed to that
 * ChunkFactory, so they need prepare to have succeeded first. A load failure is kept in loadError
 * and thrown later by maybeThrowError instead of escaping prepare.
 */
package app.player;

import android.media.MediaFormat;

import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.source.TrackGroupArray;
import media.cache.PlaybackListener;
import media.cache.CacheModel;
import media.cache.ChunkFactory;

public final class RecordingSampleSource implements SampleStream {

    /**
     * Set by release, so the ChunkFactory is released at most once.
     */
    public boolean released;
    
    public final CacheModel recording;
    public final PlaybackListener cacheDataSource;
    public final long offsetUs;
    public PrepareCallback listener;
    
    public final Runnable loadTask;
    /**
     * Null until loadTrackInfo succeeds; the delegating methods dereference it without a check.
     */
    public ChunkFactory loader;

    public IOException loadError = null;
    /**
     * Stays empty if loading fails, so a period prepared against a failed load sees no groups.
     */
    public TrackGroupArray trackGroups = new TrackGroupArray();

    @Override
    public final long getBufferedPositionUs() {
        // Long.MIN_VALUE is C.TIME_END_OF_SOURCE, so all data counts as buffered.
        return Long.MIN_VALUE;
    }

    @Override
    public final long getNextLoadPositionUs() {
        UUID uuid = C.UUID_NIL;
        // offsetUs is converted as milliseconds; for example, 1500 gives 1,500,000 microseconds.
        return Util.msToUs(this.offsetUs);
    }

    @Override
    public final int readData(int i, DecoderInputBuffer decoderInputBuffer) {
        return this.loader.readData(i, decoderInputBuffer);
    }

    @Override
    public final boolean continueLoading(long j) {
        return this.loader.continueLoading(j);
    }

    @Override
    public final void disable(int i) {
        this.loader.disable(i);
    }

    @Override
    public final void enable(int i) {
        this.loader.enable(i);
    }

    @Override
    public final void maybeThrowError() {
        // The stored error stays set, so every call throws it again; rethrow lets the checked
        // IOException pass through the undeclared signature.
        try {
            IOException iOException = this.loadError;
            if (iOException != null) {
                throw iOException;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public final void prepare(PrepareCallback prepareCallback) {
        // The listener must be stored before the load runs, because a successful load calls
        // onPrepared on it synchronously.
        this.listener = prepareCallback;
        this.loadTask.run();
    }

    @Override
    public final void seekToUs(long j) {
        this.loader.seekToUs(j);
    }

    @Override
    public final TrackGroupArray getTrackGroups() {
        return this.trackGroups;
    }

    @Override
    public final void setStreamParameters(int i, FormatHolder formatHolder) {
    	// Each group holds exactly one format, so index 0 is that format; i must be a valid group
    	// index.
    	Format format = this.trackGroups.get(i).getFormat(0);
    	formatHolder.format = format;
    	
    	format.getClass();
    	Format.Builder builder = format.buildUpon();
    	builder.setDrmInitData(null);
    	builder.build();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    public final void release() {
        ChunkFactory chunkFactory;
        // Repeat calls do nothing; a close IOException is swallowed, and released is set even when
        // no loader exists yet.
        if (!this.released && (chunkFactory = this.loader) != null) {
            try {
                chunkFactory.release();
            } catch (IOException e) {
            }
        }
        this.released = true;
    }

    /**
     * A missing key gives -1, matching Format.NO_VALUE; for example, a format without "width"
     * yields -1.
     */
    public static int getIntOrDefault(MediaFormat mediaFormat, String str) {
        return mediaFormat.containsKey(str) ? mediaFormat.getInteger(str) : -1;
    }

    public final void loadTrackInfo() throws IOException {
        CacheModel cache = this.recording;
        cache.getClass();
        
        List<CacheModel.TrackInfo> sessions = new ArrayList();
        
        
        CacheModel.Storage metaStore = cache.storage;
        
        // Tracks read with the false flag come first, then those with the true flag; this order
        // fixes each track's index in formats, groups and the loader.
        sessions.addAll(metaStore.readTracks(false));
        sessions.addAll(metaStore.readTracks(true));
        
        if (!sessions.isEmpty()) {
            if (sessions.isEmpty()) {
                throw new IOException("Cannot find meta files for the recording.");
            }
            // One Format per track, in track order.
            ImmutableList<Format> formats = ImmutableList.copyOf(Lists.transform(sessions, new TrackFormatMapper(this)));
            Format videoFormat = (Format) Iterables.find(formats, new VideoMimePredicate(), null);
            AbstractCollection extraGroups = new ArrayList();
            // When a video track exists, one extra group is appended whose format carries only the
            // video's language and MIME type. For example, one video track and two audio tracks
            // give four groups, and the fourth is the extra one.
            if (videoFormat != null) {
                Format.Builder builder = new Format.Builder();
                builder.setId(null);
                builder.setLanguage(videoFormat.language);
                builder.setSelectionFlags(0);
                builder.setSampleMimeType(videoFormat.sampleMimeType);
                Format copy = builder.build();
                extraGroups = ImmutableList.of(new TrackGroup("", copy));
            }
            Iterable groupIterable = Iterables.concat(Iterables.transform(formats, new TrackGroupWrapper()), extraGroups);
            TrackGroup[] groups = (TrackGroup[]) Iterables.toArray(groupIterable, TrackGroup.class);
            this.trackGroups = new TrackGroupArray(groups);
            this.loader = new ChunkFactory(cache, this.cacheDataSource, true, 1);
            // Ids and formats follow the same track order, so position i in each list refers to
            // the same track.
            this.loader.setTracks(Lists.transform(sessions, new TrackIdFunction()), formats);
            // Called last, so the callback sees trackGroups and loader already set.
            this.listener.onPrepared();
            return;
        }
        // An empty track list ends here, and loadTask stores this exception as loadError.
        throw new IOException("No track information to load");
    }

	public RecordingSampleSource(CacheModel cacheModel, PlaybackListener cacheDataSource, long offsetUs) {
        this.recording = cacheModel;
        this.cacheDataSource = cacheDataSource;
        this.offsetUs = offsetUs;
        // Loads the track info; an IOException is stored on the source instead of being thrown.
        // (The same body as case 5 of the merged androidx.activity.k_2, which needs the live TV
        // screen's classes to compile.)
        this.loadTask = () -> {
            try {
                loadTrackInfo();
            } catch (IOException exception) {
                loadError = exception;
            }
        };
    }
}
