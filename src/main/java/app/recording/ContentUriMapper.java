package app.recording;

import android.content.ContentUris;
import android.net.Uri;

import java.util.function.Function;

import app.recording.RecordingSync.RecordingItem;
import tvcontract.ChannelUriHelper;

/**
 * Maps a RecordingItem to its recorded-programs row URI; id 42 gives CONTENT_URI/42.
 */
public final class ContentUriMapper implements Function<Object, Uri> {
    @Override public Uri apply(Object record) {
        return ContentUris.withAppendedId(ChannelUriHelper.RecordedPrograms.CONTENT_URI, ((RecordingItem) record).id);
    }
}
