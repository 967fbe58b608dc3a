package app.recording;

import java.lang.reflect.Field;
import java.util.function.Function;

import app.recording.RecordingSync.RecordingItem;

public final class ReflectMapper implements Function<Object, Object> {
    public final int kind;

    public ReflectMapper(int kind) {
        this.kind = kind;
    }

    /**
     * Kind 0 passes a RecordingItem through unchanged; any other kind maps a reflected Field to
     * its name.
     */
    @Override public Object apply(Object object) {
        switch (this.kind) {
            case 0:
                return ((RecordingItem) object);
            default:
                return ((Field) object).getName();
        }
    }
}
