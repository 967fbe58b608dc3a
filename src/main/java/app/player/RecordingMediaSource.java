/*
 * Presents one sample stream to the player as a media source with a single period, whose timeline
 * is neither seekable nor dynamic and has unset duration. Each created period wraps the same
 * stream in a SelectingMediaPeriod, and releasing a period releases that stream.
 */
package app.player;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SinglePeriodTimeline;
import androidx.media3.exoplayer.upstream.Allocator;

public final class RecordingMediaSource extends BaseMediaSource {
    public final long durationUs;
    public final SampleStream source;

    
    @Override
    public final void prepareSourceInternal(TransferListener transferListener) {
        refreshSourceInfo(new SinglePeriodTimeline(this.durationUs, false, false, false, null, MediaItem.fromUri(Uri.EMPTY)));
    }

    @Override
    public final MediaPeriod createPeriod(MediaSource.MediaPeriodId periodId, Allocator allocator, long j) {
        // Every period shares the one stream, so releasing any period also releases it for the
        // others.
        return new SelectingMediaPeriod(this.source);
    }

    @Override
    public final void releasePeriod(MediaPeriod mediaPeriod) {
        ((SelectingMediaPeriod) mediaPeriod).source.release();
    }

    @Override
    public final void maybeThrowSourceInfoRefreshError() {
    }

    @Override
    public final MediaItem getMediaItem() {
        return null;
    }

    @Override
    public final void releaseSourceInternal() {
    }

    public RecordingMediaSource(CaptionSampleStream mediaSampleSource) {
        this.source = mediaSampleSource;
        // This value equals C.TIME_UNSET, meaning the duration is unknown.
        this.durationUs = -9223372036854775807L;
    }
}
