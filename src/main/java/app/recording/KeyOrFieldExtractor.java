package app.recording;

import java.util.Map;
import java.util.function.Function;

import app.recording.RecordingSync.RecordingItem;

public final class KeyOrFieldExtractor implements Function<Object, String> {
    public final int kind;

    public KeyOrFieldExtractor(int kind) {
        this.kind = kind;
    }

    /**
     * Kind 0 takes a string entry's key; any other kind takes a RecordingItem's playUri.
     */
    @Override public String apply(Object record) {
        switch (this.kind) {
            case 0:
                return ((Map.Entry<String, String>) record).getKey();
            default:
                return ((RecordingItem) record).playUri;
        }
    }
}
