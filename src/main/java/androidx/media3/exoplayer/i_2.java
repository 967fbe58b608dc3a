/*
 * Decides when the player keeps loading media and when enough is buffered to start playback. It
 * uses time thresholds converted from milliseconds to microseconds and a byte target compared
 * against the allocator's allocation count times 65536. k() recomputes the byte target from the
 * selected tracks and trims the allocator when the target falls. j() updates the loading flag k
 * with hysteresis between the minimum and maximum buffer, and o() answers whether playback may
 * start. g(), n() and q() reset the target and flag through a(); n() and q() also zero the
 * allocator's target.
 */
package androidx.media3.exoplayer;

import util.Log;
import util.Util2;

public final class i_2 implements x0_2 {
    public static final int l;
    // Duration in microseconds reported by m().
    public final long h;
    // Buffered duration needed to start playback after a rebuffer, in microseconds.
    public final long e;
    // Buffered duration needed to start playback, in microseconds.
    public final long d;
    public final upstream.Allocator a;
    // Maximum buffered duration, in microseconds.
    public final long c;
    // Minimum buffered duration, in microseconds.
    public final long b;
    // Whether buffered time takes priority over the buffer size limit.
    public final boolean g;
    // Flag reported by i().
    public final boolean i;
    // Fixed target buffer size in bytes, or -1 to derive it from the selected tracks.
    public final int f;
    // Current target buffer size in bytes.
    public int j;
    // Whether loading should continue.
    public boolean k;

    /**
     * Defaults: 50 s minimum and maximum buffer, 2.5 s to start, 5 s to restart after a rebuffer,
     * a derived byte target, no time priority, no back buffer and no keyframe retention.
     */
    public i_2() {
        this(new upstream.Allocator(), 50000, 50000, 2500, 5000, -1, false, 0, false);
    }

    public i_2(upstream.Allocator allocator,
               int minBufferMs,
               int maxBufferMs,
               int bufferForPlaybackMs,
               int bufferForPlaybackAfterRebufferMs,
               int targetBufferBytes,
               boolean prioritizeTimeOverSizeThresholds,
               int backBufferDurationMs,
               boolean retainBackBufferFromKeyframe) {
        this.a = allocator;
        this.b = Util2.msToUs(minBufferMs);
        this.c = Util2.msToUs(maxBufferMs);
        this.d = Util2.msToUs(bufferForPlaybackMs);
        this.e = Util2.msToUs(bufferForPlaybackAfterRebufferMs);
        this.f = targetBufferBytes;
        int targetBufferSize = targetBufferBytes;
        // A value of -1 means no fixed target, so the byte target starts at the 13107200-byte
        // floor until k() derives one.
        if (targetBufferBytes == -1) {
            targetBufferSize = 13107200;
        }
        this.j = targetBufferSize;
        this.g = prioritizeTimeOverSizeThresholds;
        this.h = Util2.msToUs(backBufferDurationMs);
        this.i = retainBackBufferFromKeyframe;
    }

    @Override
    public final upstream.Allocator p() {
        return this.a;
    }

    @Override
    public final void g() {
        this.a(false);
    }

    @Override
    public final void k(s1_2[] renderers, source.TrackGroupArray trackGroups, trackselection.TrackSelection[] selections) {
        int targetBufferBytesOverride = this.f;
        int max;
        // Adds a per-track-type size for each renderer that has a non-null selection, then raises
        // the sum to at least 13107200. Example: a selected type-2 and a selected type-1 renderer
        // give 131072000 + 13107200 = 144179200 bytes. selections must have at least as many
        // entries as renderers.
        if (targetBufferBytesOverride == -1) {
            max = 0;
            for (int index = 0; index < renderers.length; ++index) {
                if (selections[index] != null) {
                    // Default buffer size for the renderer's track type.
                    int trackBufferSize = 13107200;
                    switch (renderers[index].getTrackType()) {
                        case -2:
                            trackBufferSize = 0;
                            break;
                        case 0:
                            trackBufferSize = 144310272;
                            break;
                        case 1:
                            break;
                        case 2:
                            trackBufferSize = 131072000;
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            trackBufferSize = 131072;
                            break;
                        default:
                            // An unlisted track type aborts the whole computation, leaving j and
                            // the allocator unchanged.
                            throw new IllegalArgumentException();
                    }
                    max += trackBufferSize;
                }
            }
            max = Math.max(13107200, max);
        } else {
            max = targetBufferBytesOverride;
        }
        this.j = max;
        upstream.Allocator allocator = this.a;
        // The allocator's target is updated under its lock. trim() is called only when the new
        // target is smaller than the old one.
        synchronized (allocator) {
            final boolean reduced = max < allocator.targetBufferSize;
            allocator.targetBufferSize = max;
            if (reduced) {
                allocator.trim();
            }
        }
    }

    @Override
    public final void n() {
        this.a(true);
    }

    @Override
    public final boolean o(final long bufferedDurationUs, float playbackSpeed, boolean rebuffering, final long targetLiveOffsetUs) {
        // Converts buffered media time to playout time at the given speed before comparing it with
        // the start threshold.
        final long playoutDurationUs = Util2.getPlayoutDurationForMediaDuration(bufferedDurationUs, playbackSpeed);
        long requiredDurationUs;
        if (rebuffering) {
            requiredDurationUs = this.e;
        } else {
            requiredDurationUs = this.d;
        }
        // When a target live offset other than -9223372036854775807 is given, the threshold is
        // capped at half of it. Example: offset 3000000 µs and threshold 5000000 µs give 1500000
        // µs.
        if (targetLiveOffsetUs != -9223372036854775807L) {
            requiredDurationUs = Math.min(targetLiveOffsetUs / 2L, requiredDurationUs);
        }
        // Start is allowed when the threshold is zero or has been met. If it has not been met,
        // start is still allowed when the byte target is reached and time has no priority, because
        // j() stops loading in that state and waiting would add no data.
        if (requiredDurationUs > 0L && playoutDurationUs < requiredDurationUs) {
            if (!this.g) {
                upstream.Allocator allocator = this.a;
                int allocatedBytes;
                synchronized (allocator) {
                    // Each allocation counts as 65536 bytes, so 3 allocations count as 196608
                    // bytes.
                    allocatedBytes = allocator.allocatedCount * 65536;
                }
                if (allocatedBytes >= this.j) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final void q() {
        this.a(true);
    }

    @Override
    public final boolean j(final float playbackSpeed, final long bufferedDurationUs) {
        upstream.Allocator allocator = this.a;
        int allocatedBytes;
        synchronized (allocator) {
            allocatedBytes = allocator.allocatedCount * 65536;
        }
        final boolean targetBufferSizeReached = allocatedBytes >= this.j;
        long minBufferUs = this.b;
        final long maxBufferUs = this.c;
        long adjustedMinBufferUs;
        // Above normal speed, the minimum is scaled to media time and capped at the maximum. At
        // any speed it is then raised to at least 500000 µs.
        if (playbackSpeed > 1.0f) {
            adjustedMinBufferUs = Math.min(Util2.getMediaDurationForPlayoutDuration(minBufferUs, playbackSpeed), maxBufferUs);
        } else {
            adjustedMinBufferUs = minBufferUs;
        }
        minBufferUs = Math.max(adjustedMinBufferUs, 500000L);
        // Below the minimum, loading continues unless the byte target is reached and time has no
        // priority. Between minimum and maximum, k keeps its previous value. At or above the
        // maximum, or once the byte target is reached, loading stops.
        if (bufferedDurationUs < minBufferUs) {
            this.k = this.g || !targetBufferSizeReached;
            // Warns only when loading stopped on size while under 500000 µs is buffered.
            if (!this.k && bufferedDurationUs < 500000L) {
                Log.w("Target buffer size reached with less than 500ms of buffered media data.");
            }
        }
        else if (bufferedDurationUs >= maxBufferUs || targetBufferSizeReached) {
            this.k = false;
        }
        return this.k;
    }

    // Restores the target buffer size, stops loading and optionally resets the allocator.
    public final void a(final boolean resetAllocator) {
        final int targetBufferBytesOverride = this.f;
        this.j = targetBufferBytesOverride;
        if (targetBufferBytesOverride == -1) {
            this.j = 13107200;
        }
        this.k = false;
        // Only n() and q() pass true. g() keeps the allocator's target and only resets this
        // object's own target and flag.
        if (resetAllocator) {
            upstream.Allocator allocator = this.a;
            synchronized (allocator) {
                final boolean reduced = allocator.targetBufferSize > 0;
                allocator.targetBufferSize = 0;
                if (reduced) {
                    allocator.trim();
                }
            }
        }
    }

    @Override
    public final boolean i() {
        return this.i;
    }

    @Override
    public final long m() {
        return this.h;
    }

    static {
        l = 0;
    }
}
