package app.recording;

import android.content.UriMatcher;

import com.solrorio.tuner.util.ChannelUtil;

import java.util.Map;
import java.util.function.Function;

import app.recording.RecordingSync.RecordingItem;

public final class EntryValueOrKeyMapper implements Function<Object, Object> {
    public final int kind;

    public EntryValueOrKeyMapper(int kind) {
        this.kind = kind;
    }

    /**
     * Kind 0 unwraps a record-valued map entry to its RecordingItem; any other kind returns the
     * key of a string-valued entry.
     */
    @Override public Object apply(Object record) {
        switch (this.kind) {
            case 0:
                return ((Map.Entry<String, RecordingItem>) record).getValue();
            default: {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) record;
                // reading the matcher makes sure ChannelUtil is initialised
                UriMatcher uriMatcher = ChannelUtil.uriMatcher;
                return entry.getKey();
            }
        }
    }
}
