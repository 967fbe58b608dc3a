package app.recording;

import android.net.Uri;

import java.util.Map;
import java.util.function.Function;

import app.recording.RecordingSync.RecordingItem;

public final class ValueOrSelfMapper implements Function<Object, Object> {
    public final int kind;

    public ValueOrSelfMapper(int kind) {
        this.kind = kind;
    }

    /**
     * Kind 0 unwraps a Uri-valued map entry to its value; any other kind returns the RecordingItem
     * unchanged.
     */
    @Override public Object apply(Object record) {
        switch (this.kind) {
           case 0:
               return ((Map.Entry<String, Uri>) record).getValue();
           default:
               return ((RecordingItem) record);
        }
    }
}
