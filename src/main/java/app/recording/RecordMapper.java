/*
 * Converts one stored RecordingItem into a ProgramInfo for the input id held in preferences. apply
 * first scans that input's channels for a matching display name, then copies the item's fields
 * onto the builder's program and builds it. The result is the ProgramInfo shape that
 * RecordingInserter writes as a recorded-programs row.
 */
package app.recording;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.activity.a0_2;

import app.playlist.PrefsHelper;
import app.recording.RecordingSync.RecordingItem;

import com.galmetix.media.tv.companionlibrary.model.ProgramInfo;
import com.solrorio.tuner.util.ChannelUtil;

import tvcontract.ChannelUriHelper;

import java.util.function.Function;

/**
 * Builds a ProgramInfo for a stored RecordingItem, resolving the channel by display name among the
 * current input's channels.
 */
public final class RecordMapper
implements Function<Object, ProgramInfo> {
    public RecordMapper(Context context) {
        this.context = context;
    }

    public final Context context;

    @Override public ProgramInfo apply(Object param) {
        RecordingItem program = (RecordingItem) param;
        // The same input id both tags the program and scopes the channel query, so a channel from
        // another input is never matched.
        String referenceId = PrefsHelper.getInputId();
        ProgramInfo.Builder builder = new ProgramInfo.Builder();
        // Fields are written directly onto the builder's program, and build() at the end produces
        // the result from them.
        ProgramInfo originalInfo = builder.program;
        originalInfo.inputId = referenceId;

        ContentResolver resolver = context.getContentResolver();
        // When no channel has that display name, channelId stays -1, and RecordingInserter writes
        // that as a NULL channel_id.
        long channelId = querySingleChannelEntry(
                resolver, ChannelUriHelper.buildChannelsUriForInput(referenceId),
                program.channelName);

        originalInfo.channelId = channelId;

        final String ENSDSMP = program.episodeNumber;

        // fails with NumberFormatException when the episode number is not numeric
        if (ENSDSMP != null) {
            Integer.valueOf(ENSDSMP);
        }

        originalInfo.episodeDisplayNumber = ENSDSMP;

        originalInfo.episodeTitle = program.episodeTitle;

        originalInfo.shortDescription = program.shortDescription;
        originalInfo.longDescription = program.description;
        originalInfo.posterArtUri = program.posterUri;
        // Both genre strings are split on commas and must be non-null; "a,b" gives two genres.
        // RecordingSync keeps the broadcast genres in inputId and the canonical ones in channelId.
        originalInfo.broadcastGenres = program.inputId.split(",");
        originalInfo.canonicalGenres = program.channelId.split(",");
        originalInfo.searchable = 1;


        // The season number gets the same numeric check as the episode number: "3" passes, while
        // "S3" throws NumberFormatException.
        final String SESDSMP = program.seasonNumber;

        if (SESDSMP != null) {
            Integer.valueOf(SESDSMP);
        }

        originalInfo.seasonDisplayNumber = SESDSMP;

        originalInfo.seasonTitle = program.displayTitle;
        // Times and duration are copied as they are. RecordingInserter stores a negative value as
        // NULL.
        originalInfo.startTimeUtcMillis = program.startTimeMillis;
        originalInfo.endTimeUtcMillis = program.endTimeMillis;
        originalInfo.thumbnailUri = program.imageUri;
        originalInfo.title = program.title;
        originalInfo.seriesId = program.seriesId;
        originalInfo.recordingDataUri = program.playUri;
        originalInfo.recordingDurationMillis = program.durationMillis;
        originalInfo.internalProviderData = program.internalProviderData;

        if (!TextUtils.isEmpty("FINISHED")) {
            try {
                originalInfo.state = a0_2.l("FINISHED");
            } catch (IllegalArgumentException ignored) {
            }
        }

        originalInfo.state = 1;

        return builder.build();
    }

    // Returns the id of the channel with the given display name, or -1 if there is none.
    private long querySingleChannelEntry(ContentResolver resolver, Uri uri, String displayName) {
        UriMatcher uriMatcher = ChannelUtil.uriMatcher;

        String[] projection = new String[]{
                "_id", "display_name"
        };

        long channelId = -1;

        // try-with-resources closes the cursor even when the loop breaks early. If the query
        // returns a null cursor, the loop is skipped and the result stays -1.
        try (Cursor cursor = resolver.query(uri, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Index 1 is display_name and index 0 is _id, following the projection order. The
                // first exact, case-sensitive match wins.
                String lookupName = cursor.getString(1);

                if (lookupName.equals(displayName)) {
                    channelId = cursor.getLong(0);
                    break;
                }
            }
        }

        return channelId;
    }
}
