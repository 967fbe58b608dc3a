/*
 * Inserts one ProgramInfo as a new row in the recorded-programs table. accept maps each field to
 * its column in a ContentValues and hands it to the content resolver. Most missing values are
 * written as explicit NULLs rather than left out: empty strings and arrays, -1 ids and dimensions,
 * and negative times, sizes and durations all become NULL. The four internal provider flags are
 * always NULL, while searchable and version_number are copied with no null case.
 */
package app.recording;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.activity.a0_2;

import com.galmetix.media.tv.companionlibrary.model.ProgramInfo;

import tvcontract.ChannelUriHelper;
import android.media.tv.TvContentRating;
import wellafen.ContentRatingUtil;

import java.util.function.Consumer;

public final class RecordingInserter implements Consumer<Object> {
    public RecordingInserter(Context ctx) {
        this.ctx = ctx;
    }

    public final Context ctx;

    @Override public void accept(Object param) {
        final ProgramInfo info = (ProgramInfo) param;

        final ContentResolver contentResolver = ctx.getContentResolver();
        final Uri uri = ChannelUriHelper.RecordedPrograms.CONTENT_URI;

        final ContentValues values = new ContentValues();

        // An id of -1 stands for no id and is written as NULL rather than -1.
        final long id = info.id;
        if (id != -1L) {
            values.put("_id", id);
        } else {
            values.putNull("_id");
        }

        // Unlike the other text columns, an empty or null package name is left out of the values
        // entirely instead of being written as NULL.
        if (!TextUtils.isEmpty(info.packageName)) {
            values.put("package_name", info.packageName);
        }

        if (!TextUtils.isEmpty(info.audioLanguage)) {
            values.put("audio_language", info.audioLanguage);
        } else {
            values.putNull("audio_language");
        }

        final String[] broadcastGenres = info.broadcastGenres;
        if (broadcastGenres != null && broadcastGenres.length > 0) {
            // Each genre array is encoded into a single column value by the contract helper. A
            // RecordMapper genre string "a,b" arrives here as two entries.
            values.put("broadcast_genre", ChannelUriHelper.Programs.Genres.encode(broadcastGenres));
        } else {
            values.putNull("broadcast_genre");
        }

        final String[] canonicalGenres = info.canonicalGenres;
        if (canonicalGenres != null && canonicalGenres.length > 0) {
            values.put("canonical_genre", ChannelUriHelper.Programs.Genres.encode(canonicalGenres));
        } else {
            values.putNull("canonical_genre");
        }

        final TvContentRating[] contentRatings = info.contentRatings;
        if (contentRatings != null && contentRatings.length > 0) {
            // Ratings are flattened into one string value by ContentRatingUtil. A null or empty
            // array becomes NULL.
            values.put("content_rating", ContentRatingUtil.flattenRatings(contentRatings));
        } else {
            values.putNull("content_rating");
        }

        final long channelId = info.channelId;
        if (channelId != -1L) {
            values.put("channel_id", channelId);
        } else {
            values.putNull("channel_id");
        }

        final long endTime = info.endTimeUtcMillis;
        // Time, size and duration fields test > -1, so any negative value becomes NULL and 0 is
        // kept. For example, -5 gives NULL and 0 gives 0.
        if (endTime > -1L) {
            values.put("end_time_utc_millis", endTime);
        } else {
            values.putNull("end_time_utc_millis");
        }

        // TextUtils.isEmpty treats both null and "" as missing, so either one gives NULL.
        if (!TextUtils.isEmpty(info.episodeDisplayNumber)) {
            values.put("episode_display_number", info.episodeDisplayNumber);
        } else {
            values.putNull("episode_display_number");
        }

        if (!TextUtils.isEmpty(info.episodeTitle)) {
            values.put("episode_title", info.episodeTitle);
        } else {
            values.putNull("episode_title");
        }

        if (!TextUtils.isEmpty(info.inputId)) {
            values.put("input_id", info.inputId);
        } else {
            values.putNull("input_id");
        }

        // A zero-length provider data array is stored as NULL, not as an empty blob.
        final byte[] providerData = info.internalProviderData;
        if (providerData != null && providerData.length > 0) {
            values.put("internal_provider_data", providerData);
        } else {
            values.putNull("internal_provider_data");
        }

        values.putNull("internal_provider_flag1");
        values.putNull("internal_provider_flag2");
        values.putNull("internal_provider_flag3");
        values.putNull("internal_provider_flag4");

        if (!TextUtils.isEmpty(info.longDescription)) {
            values.put("long_description", info.longDescription);
        } else {
            values.putNull("long_description");
        }

        if (!TextUtils.isEmpty(info.posterArtUri)) {
            values.put("poster_art_uri", info.posterArtUri);
        } else {
            values.putNull("poster_art_uri");
        }

        final long dataBytes = info.recordingDataBytes;
        if (dataBytes > -1L) {
            values.put("recording_data_bytes", dataBytes);
        } else {
            values.putNull("recording_data_bytes");
        }

        if (!TextUtils.isEmpty(info.recordingDataUri)) {
            values.put("recording_data_uri", info.recordingDataUri);
        } else {
            values.putNull("recording_data_uri");
        }

        final long duration = info.recordingDurationMillis;
        if (duration > -1L) {
            values.put("recording_duration_millis", duration);
        } else {
            values.putNull("recording_duration_millis");
        }

        final long expireTime = info.recordingExpireTimeUtcMillis;
        if (expireTime > -1L) {
            values.put("recording_expire_time_utc_millis", expireTime);
        } else {
            values.putNull("recording_expire_time_utc_millis");
        }

        values.put("searchable", info.searchable);

        if (!TextUtils.isEmpty(info.seasonDisplayNumber)) {
            values.put("season_display_number", info.seasonDisplayNumber);
        } else {
            values.putNull("season_display_number");
        }

        if (!TextUtils.isEmpty(info.seasonTitle)) {
            values.put("season_title", info.seasonTitle);
        } else {
            values.putNull("season_title");
        }

        if (!TextUtils.isEmpty(info.shortDescription)) {
            values.put("short_description", info.shortDescription);
        } else {
            values.putNull("short_description");
        }

        final long startTime = info.startTimeUtcMillis;
        if (startTime > -1L) {
            values.put("start_time_utc_millis", startTime);
        } else {
            values.putNull("start_time_utc_millis");
        }

        if (!TextUtils.isEmpty(info.thumbnailUri)) {
            values.put("thumbnail_uri", info.thumbnailUri);
        } else {
            values.putNull("thumbnail_uri");
        }

        if (!TextUtils.isEmpty(info.title)) {
            values.put("title", info.title);
        } else {
            values.putNull("title");
        }

        values.put("version_number", info.versionNumber);

        final int videoHeight = info.videoHeight;
        // Video dimensions test != -1, so only -1 itself becomes NULL.
        if (videoHeight != -1) {
            values.put("video_height", videoHeight);
        } else {
            values.putNull("video_height");
        }

        final int videoWidth = info.videoWidth;
        if (videoWidth != -1) {
            values.put("video_width", videoWidth);
        } else {
            values.putNull("video_width");
        }

        // If converting or putting series_id or state throws, the error is printed and that column
        // is left out, and the insert still goes ahead.
        try {
            values.put("series_id", info.seriesId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            values.put("state", a0_2.i(info.state));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The insert runs on the calling thread, and the Uri of the new row is not kept.
        contentResolver.insert(uri, values);
        info.toString();
    }
}
