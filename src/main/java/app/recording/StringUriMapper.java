/*
 * Maps to a string in one of two modes chosen by kind. Kind 0 reads a RecordingItem's playUri. Any
 * other kind returns the string form of a Uri-valued map entry's value.
 */
package app.recording;

import android.content.UriMatcher;
import android.net.Uri;

import com.solrorio.tuner.util.ChannelUtil;

import java.util.Map;
import java.util.function.Function;

import app.recording.RecordingSync.RecordingItem;

public final class StringUriMapper implements Function<Object, String> {
    /**
     * The kind is fixed when the object is built, so each instance handles only one input shape.
     */
    public final int kind;

    public StringUriMapper(int kind) {
        this.kind = kind;
    }

    @Override public String apply(Object record) {
        switch (this.kind) {
            case 0:
                return ((RecordingItem) record).playUri;
            default: {
                Map.Entry<String, Uri> entry = (Map.Entry<String, Uri>) record;
                // reading the matcher makes sure ChannelUtil is initialised
                UriMatcher uriMatcher = ChannelUtil.uriMatcher;
                return entry.getValue().toString();
            }
        }
    }
}
