/*
 * Abstract model of an Android TV recorded program, built on BaseProgram and limited to API 24 and
 * up. Concrete subclasses supply the field getters. This class derives the partial flag and the
 * canonical genre id array from those getters. The nested builder base turns a genre string into
 * an immutable list. It casts itself to RecordedProgramValue.RecordedProgramValueBuilder, so it
 * only works when that is the runtime class.
 */
package app.recording.data;

import android.annotation.TargetApi;
import android.net.Uri;
import android.text.TextUtils;

import app.vod.browse.KeyedComparator;
import com.solrorio.tv.data.BaseProgram;
import com.solrorio.tv.data.GenreItems;
import com.solrorio.tv.data.RecordedProgramState;
import com.google.common.collect.ImmutableList;

import tvcontract.ChannelUriHelper;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

@TargetApi(24)
public abstract class RecordedProgram extends BaseProgram {

    /**
     * Column names for a provider query; a cursor built with this projection returns its columns
     * in exactly this order.
     */
    public static final String[] PROJECTION_COLUMNS = {
            "_id", "package_name", "input_id", "channel_id",
            "title", "season_display_number", "season_title",
            "episode_display_number", "episode_title",
            "start_time_utc_millis", "end_time_utc_millis",
            "broadcast_genre", "canonical_genre", "short_description",
            "long_description", "video_width", "video_height",
            "audio_language", "content_rating", "poster_art_uri",
            "thumbnail_uri", "searchable", "recording_data_uri",
            "recording_data_bytes", "recording_duration_millis",
            "recording_expire_time_utc_millis", "version_number", "internal_provider_data"
    };

    public static final KeyedComparator sortOrder = new KeyedComparator(1);

    /**
     * Five minutes, that is 300000 ms.
     */
    public static final long MAX_AGE_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * The array is presized to the collection, so it is filled in place; an empty collection gives
     * an empty array.
     */
    public static RecordedProgram[] toArray(Collection<RecordedProgram> collection) {
        return collection.toArray(new RecordedProgram[collection.size()]);
    }

    public abstract ImmutableList<String> getBroadcastGenres();

    public abstract String getDescription();

    public abstract long getEndTimeUtcMillis();

    public abstract String getEpisodeTitle();

    public abstract String getPackageName();

    public abstract Uri getThumbnailUri();

    public abstract String getTitle();

    public abstract int getVersionNumber();

    public abstract RecordedProgramState getState();

    public abstract boolean isSearchable();

    /**
     * True only for the PARTIAL state; every other state, including null, gives false.
     */
    public final boolean isPartial() {
        return getState() == RecordedProgramState.PARTIAL;
    }

    /**
     * Every recorded program reports itself valid, whatever its field values are.
     */
    @Override
    public final boolean isValid() {
        return true;
    }

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract long getStartTimeUtcMillis();

    public abstract ImmutableList<String> getCanonicalGenres();

    /**
     * Maps each canonical genre string through GenreItems.getId, keeping list order; for example,
     * a two-genre list gives a two-element id array. The array length comes from a second
     * getCanonicalGenres call, so the getter must return the same list both times.
     */
    @Override
    public final int[] getCanonicalGenreIds() {
        ImmutableList<String> genres = getCanonicalGenres();
        int[] ids = new int[getCanonicalGenres().size()];
        for (int i = 0; i < genres.size(); i++) {
            ids[i] = GenreItems.getId(genres.get(i));
        }
        return ids;
    }

    /**
     * Shared genre setters for the concrete value builder; each returns that builder so calls can
     * be chained.
     */
    public static abstract class RecordedProgramBuilder {
        public final RecordedProgramValue.RecordedProgramValueBuilder setBroadcastGenres(String broadcastGenres) {
            ImmutableList broadcastNullGenres;
            // A null or empty string yields an empty list, so the stored genres are never null.
            if (TextUtils.isEmpty(broadcastGenres)) {
                broadcastNullGenres = ImmutableList.of();
            } else {
                broadcastNullGenres = ImmutableList.copyOf(ChannelUriHelper.Programs.Genres.parse(broadcastGenres));
            }
            // Throws ClassCastException unless this builder is a RecordedProgramValueBuilder.
            RecordedProgramValue.RecordedProgramValueBuilder builder = (RecordedProgramValue.RecordedProgramValueBuilder) this;
            if (broadcastNullGenres == null) {
                throw new NullPointerException("Null broadcastGenres");
            }
            // Overwrites any genres set earlier on this builder.
            builder.broadcastGenres = broadcastNullGenres;
            return builder;
        }

        /**
         * Same steps as setBroadcastGenres, but the result goes into canonicalGenres.
         */
        public final RecordedProgramValue.RecordedProgramValueBuilder setCanonicalGenres(String canonicalGenres) {
            ImmutableList broadcastNullGenres;
            if (TextUtils.isEmpty(canonicalGenres)) {
                broadcastNullGenres = ImmutableList.of();
            } else {
                broadcastNullGenres = ImmutableList.copyOf(ChannelUriHelper.Programs.Genres.parse(canonicalGenres));
            }
            RecordedProgramValue.RecordedProgramValueBuilder builder = (RecordedProgramValue.RecordedProgramValueBuilder) this;
            if (broadcastNullGenres == null) {
                throw new NullPointerException("Null canonicalGenres");
            }
            builder.canonicalGenres = broadcastNullGenres;
            return builder;
        }
    }
}
