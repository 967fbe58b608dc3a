package app.recording;

import android.content.UriMatcher;
import android.net.Uri;

import com.solrorio.tuner.util.ChannelUtil;

import java.util.Map;
import java.util.function.Function;

import app.recording.RecordingSync.RecordingItem;

public final class EntryUriMapper implements Function<Object, Object> {
    public final int kind;

    public EntryUriMapper(int kind) {
        this.kind = kind;
    }

    /**
     * Kind 0 reads a record's playUri string; any other kind parses a string-valued map
     * entry's value into a Uri.
     */
    @Override public Object apply(Object record) {
        switch (this.kind) {
            case 0:
                return ((RecordingItem) record).playUri;
            default: {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) record;
                // reading the matcher makes sure ChannelUtil is initialised
                UriMatcher uriMatcher = ChannelUtil.uriMatcher;
                return Uri.parse(entry.getValue());
            }
        }
    }
}
