/*
 * Immutable DVR recording that can only be made through its nested Builder. builder() seeds the
 * input, channel, time window and the timed type, and callers fill the other public builder fields
 * or use the padding setters. build() then copies every field once into the final instance.
 * overlaps() tests a time range against the padded window, and toArray converts a list into an
 * array.
 */
package app.recording.data;

import java.util.List;

/**
 * A scheduled or running recording of one channel between two times, with the program it records.
 * Types: 3 one-off program recordings, 4 recordings of a series timer.
 */
public final class Recording {
    /**
     * builder() always sets TYPE_TIMED. TYPE_PROGRAM is never assigned in this class, so callers
     * must set builder.type themselves to use it.
     */
    public static final int TYPE_TIMED = 1;
    public static final int TYPE_PROGRAM = 2;

    /**
     * This is 0 unless a caller sets builder.id, because builder() leaves it at the long default.
     */
    public final long id;
    public final long programId;
    public final String inputId;
    public final long channelId;
    public final long startTimeMs;
    public final long endTimeMs;
    /**
     * Only overlaps() uses the paddings: pre-padding moves the start earlier and post-padding
     * moves the end later, and both default to 0.
     */
    public final long prePaddingMs;
    public final long postPaddingMs;
    public final long scheduleId;
    public final long seriesId;
    public final int type;
    public final String channelLogoUrl;
    public final String programTitle;
    public final String programDescription;
    public final String programLongDescription;
    public final String episodeTitle;
    public final String episodeDisplayNumber;
    public final String seasonDisplayNumber;

    /**
     * Each field is copied from the builder, so changing the builder after build() does not change
     * a Recording that already exists.
     */
    private Recording(Builder builder) {
        id = builder.id;
        programId = builder.programId;
        inputId = builder.inputId;
        channelId = builder.channelId;
        startTimeMs = builder.startTimeMs;
        endTimeMs = builder.endTimeMs;
        prePaddingMs = builder.prePaddingMs;
        postPaddingMs = builder.postPaddingMs;
        scheduleId = builder.scheduleId;
        seriesId = builder.seriesId;
        type = builder.type;
        channelLogoUrl = builder.channelLogoUrl;
        programTitle = builder.programTitle;
        programDescription = builder.programDescription;
        programLongDescription = builder.programLongDescription;
        episodeTitle = builder.episodeTitle;
        episodeDisplayNumber = builder.episodeDisplayNumber;
        seasonDisplayNumber = builder.seasonDisplayNumber;
    }

    /** A timed recording of the channel from start to end (UTC milliseconds). */
    public static Builder builder(String inputId, long channelId, long startTimeMs, long endTimeMs) {
        // Each call makes a fresh builder, and any field not set here keeps its Java default of 0
        // or null.
        Builder builder = new Builder();
        builder.inputId = inputId;
        builder.channelId = channelId;
        builder.startTimeMs = startTimeMs;
        builder.endTimeMs = endTimeMs;
        builder.type = TYPE_TIMED;
        return builder;
    }

    public static Recording[] toArray(List<Recording> recordings) {
        // A zero-length array lets List.toArray allocate one of exactly the right size, and an
        // empty list gives an empty array.
        return recordings.toArray(new Recording[0]);
    }

    /** Whether the recording's time (with padding) overlaps start to end. */
    public boolean overlaps(long start, long end) {
        // The comparisons are strict, so windows that only touch do not overlap. Example: start
        // 1000, end 2000, pre 100, post 200 give the padded span 900 to 2200. That span overlaps
        // 2100 to 3000 (900 < 3000 and 2200 > 2100) but not 2200 to 3000 (2200 > 2200 is false).
        return startTimeMs - prePaddingMs < end && endTimeMs + postPaddingMs > start;
    }

    @Override
    public String toString() {
        // Only the id, channel, times, type and title are printed; the paddings and episode fields
        // are left out.
        return "Recording[id=" + id + ", channelId=" + channelId + ", " + startTimeMs + "-" + endTimeMs
                + ", type=" + type + ", title=" + programTitle + "]";
    }

    /**
     * The builder is mutable and its fields are public, so callers can set any value directly;
     * only the two padding setters return the builder for chaining.
     */
    public static final class Builder {
        public long id;
        public long programId;
        public String inputId;
        public long channelId;
        public long startTimeMs;
        public long endTimeMs;
        public long prePaddingMs;
        public long postPaddingMs;
        public long scheduleId;
        public long seriesId;
        public int type;
        public String channelLogoUrl;
        public String programTitle;
        public String programDescription;
        public String programLongDescription;
        public String episodeTitle;
        public String episodeDisplayNumber;
        public String seasonDisplayNumber;

        public Builder setPrePadding(long millis) {
            prePaddingMs = millis;
            return this;
        }

        public Builder setPostPadding(long millis) {
            postPaddingMs = millis;
            return this;
        }

        /**
         * build() does no validation: an end before the start, or a null inputId, is copied
         * through unchanged.
         */
        public Recording build() {
            return new Recording(this);
        }
    }
}
