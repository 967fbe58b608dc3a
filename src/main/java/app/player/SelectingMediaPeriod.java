/*
 * Adapts a prepared SampleStream to the player's MediaPeriod contract, handing out one
 * SelectingSampleStream per selected track group. Per-group state lives in two parallel lists
 * indexed by group: streamTrackStates (0 disabled, 1 enabled with format not yet sent, 2 format
 * sent) and streamEnded (a discontinuity is pending). prepare stores the callback and prepares the
 * source, which calls onPrepared back; that sizes the lists, so selectTracks, seekToUs and
 * readData need it to have run. Seeking marks enabled groups ended, and readData then reads
 * nothing until readDiscontinuity clears the marks and reports the seek position.
 */
package app.player;

import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.SeekParameters;

import java.io.IOException;
import java.util.ArrayList;

import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;

public final class SelectingMediaPeriod implements MediaPeriod, SampleStream.PrepareCallback {

    /**
     * Player-facing stream for one track group; every read goes to the shared source under that
     * group's index.
     */
    public final class SelectingSampleStream implements androidx.media3.exoplayer.source.SampleStream {
		/**
		 * Skip state: 0 at first, 2 after a skip, and lowered to 1 by seekToUs.
		 */
		public int dataState;
		public final int trackIndex;

		public SelectingSampleStream(int trackIndex) {
			this.trackIndex = trackIndex;
		}

		@Override
		public final boolean isReady() {
			// Always reports ready, because readData returns nothing-read while a discontinuity is
			// pending.
			return true;
		}

		@Override
		public final void maybeThrowError() {
			SampleStream mediaSampleSource = SelectingMediaPeriod.this.source;
			mediaSampleSource.maybeThrowError();
		}

		@Override
		public final int readData(FormatHolder formatHolder, DecoderInputBuffer decoderInputBuffer, int flags) {
			SelectingMediaPeriod selectingMediaPeriod = SelectingMediaPeriod.this;
			SampleStream mediaSampleSource = selectingMediaPeriod.source;
			boolean prepared = selectingMediaPeriod.prepared;
			ArrayList trackStates = selectingMediaPeriod.streamTrackStates;

			int index = this.trackIndex;
			((Integer) trackStates.get(index)).intValue();
			// -3 is C.RESULT_NOTHING_READ, returned until readDiscontinuity clears this group's
			// mark.
			if (((Boolean) selectingMediaPeriod.streamEnded.get(index))) {
				return -3;
			}
			int result = -5;
			// Samples flow only after the format has gone out (state 2) and no flag such as
			// FLAG_REQUIRE_FORMAT is set. Otherwise the format is written and -5,
			// C.RESULT_FORMAT_READ, is returned. A sample read sets lastPositionUs to
			// C.TIME_UNSET, so the next seek to 0 is not skipped.
			if (flags == 0 && ((Integer) trackStates.get(index)).intValue() == 2) {
				selectingMediaPeriod.lastPositionUs = -9223372036854775807L;
				return mediaSampleSource.readData(index, decoderInputBuffer);
			}
			mediaSampleSource.setStreamParameters(index, formatHolder);
			trackStates.set(index, 2);
			return result;
		}

		@Override
		public final int skipData(long j) {
			// At most one skip is reported per seek: the first positive skip returns 1 and moves
			// to state 2, and later ones return 0 until seekToUs lowers the state. For example,
			// calling skipData(10) twice gives 1, then 0.
			if (j <= 0) {
				return 0;
			}
			int i = this.dataState;
			this.dataState = 2;
			if (i != 2) {
				return 1;
			}
			return 0;
		}
	}

    public boolean prepared;
    public final ArrayList<SelectingSampleStream> streams = new ArrayList<>();
    public final SampleStream source;

    public final ArrayList streamEnded = new ArrayList();

    /**
     * Last seek target; it starts at 0, so the first seek to 0 is skipped, and readData resets it
     * to C.TIME_UNSET.
     */
    public long lastPositionUs;

    /**
     * Position that readDiscontinuity reports after a seek.
     */
    public long positionUs;

    public final ArrayList streamTrackStates = new ArrayList();

    public Callback callback;
    /**
     * Set when prepare fails; maybeThrowPrepareError throws it once.
     */
    public IOException pendingError;

    @Override
    public final void prepare(Callback callback, long j) {
        this.callback = callback;
        try {
            if (false) {
                throw (IOException) null;
            }
            // The source loads synchronously and calls onPrepared on this period when it succeeds.
            this.source.prepare(this);
        } catch (IOException e) {
            this.pendingError = e;
        }
    }

    @Override
    public final void onPrepared() {
        this.prepared = true;
        // Rebuilds both lists with one disabled, not-ended entry per group; the callback used is
        // the one stored by prepare.
        int trackGroupCount = this.source.getTrackGroups().length;
        this.streamTrackStates.clear();
        this.streamEnded.clear();
        for (int i = 0; i < trackGroupCount; i++) {
            this.streamTrackStates.add(i, 0);
            this.streamEnded.add(i, false);
        }
        this.callback.onPrepared(this);
    }

    @Override
    public final void reevaluateBuffer(long j) {
    }

    @Override
    public final long getAdjustedSeekPositionUs(long j, SeekParameters seekParameters) {
        return j;
    }

    @Override
    public final boolean continueLoading(LoadingInfo loadingInfo) {
        return this.source.continueLoading(loadingInfo.playbackPositionUs);
    }

    @Override
    public final long seekToUs(long positionUs) {
        // Streams that already skipped fall back to state 1, so their next positive skip returns 1
        // again.
        for (int i = 0; i < this.streams.size(); i++) {
            SelectingSampleStream stream = this.streams.get(i);
            if (stream.dataState == 2) {
                stream.dataState = 1;
            }
        }
        // Skipped only when both the target and the last target are 0, as with the first seek to 0
        // after track selection. Otherwise the source seeks and every enabled group is marked
        // ended, so its reads pause until readDiscontinuity.
        if (positionUs != 0L || this.lastPositionUs != positionUs) {
            this.positionUs = positionUs;
            this.lastPositionUs = positionUs;
            this.source.seekToUs(positionUs);
            for (int i = 0; i < this.streamTrackStates.size(); i++) {
                if (((Integer) this.streamTrackStates.get(i)).intValue() != 0) {
                    this.streamEnded.set(i, true);
                }
            }
        }
        return positionUs;
    }

    @Override
    public final long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, androidx.media3.exoplayer.source.SampleStream[] sampleStreams, boolean[] streamResetFlags, long positionUs) {
        SampleStream mediaSampleSource = this.source;
        TrackGroupArray trackGroups = mediaSampleSource.getTrackGroups();
        for (int i = 0; i < selections.length; i++) {
            androidx.media3.exoplayer.source.SampleStream sampleStream = sampleStreams[i];
            ArrayList<SelectingSampleStream> arrayList = this.streams;
            ArrayList trackStates = this.streamTrackStates;
            // A stream is dropped when its selection is now null or may not be retained: its group
            // is disabled in the source, its state is reset and the slot is cleared for reuse
            // below.
            if (!(sampleStream == null || !(selections[i] == null || !mayRetainStreamFlags[i]))) {
                int index = ((SelectingSampleStream) sampleStream).trackIndex;
                ((Integer) trackStates.get(index)).intValue();
                mediaSampleSource.disable(index);
                this.streamEnded.set(index, false);
                trackStates.set(index, 0);
                arrayList.remove((SelectingSampleStream) sampleStream);
                sampleStreams[i] = null;
            }
            // Empty slots with a selection get a new stream; the selection's group must be among
            // the source's groups, since indexOf returns -1 otherwise and the list lookups cannot
            // succeed.
            if (!(sampleStreams[i] != null || selections[i] == null)) {
                int index = trackGroups.indexOf(selections[i].getTrackGroup());
                SelectingSampleStream selectingSampleStream = new SelectingSampleStream(index);
                arrayList.add(selectingSampleStream);
                sampleStreams[i] = selectingSampleStream;
                streamResetFlags[i] = true;
                ((Integer) trackStates.get(index)).intValue();
                trackStates.set(index, 1);
                mediaSampleSource.enable(index);
            }
        }
        // Ends with a seek to the start position, which marks newly enabled groups ended unless
        // this is the skipped case at 0.
        seekToUs(positionUs);
        return positionUs;
    }

    @Override
    public final long getBufferedPositionUs() {
        return this.source.getBufferedPositionUs();
    }

    @Override
    public final void maybeThrowPrepareError() {
        try {
            IOException iOException = this.pendingError;
            // A prepare error is cleared once thrown, while the source's stored load error is
            // rethrown on every call.
            if (iOException != null) {
                this.pendingError = null;
                throw iOException;
            }
            this.source.maybeThrowError();
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public final long readDiscontinuity() {
        boolean found = false;
        int i = 0;
        // Clears every pending mark. If any mark was found, a seek happened and the seek position
        // is reported; otherwise C.TIME_UNSET means there is no discontinuity.
        while (i < this.streamEnded.size()) {
            if (((Boolean) this.streamEnded.get(i)).booleanValue()) {
                this.streamEnded.set(i, false);
                found = true;
            }
            i++;
        }
        if (found) {
            return this.positionUs;
        }
        return -9223372036854775807L;
    }

    @Override
    public final boolean isLoading() {
        // The thrown NullPointerException is always caught, so this never reports loading.
        try {
            throw null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final long getNextLoadPositionUs() {
        return this.source.getNextLoadPositionUs();
    }

    @Override
    public final void discardBuffer(long j, boolean z) {
    }

    @Override
    public final TrackGroupArray getTrackGroups() {
        return this.source.getTrackGroups();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    public SelectingMediaPeriod(SampleStream source2) {
        this.source = source2;
    }
}
