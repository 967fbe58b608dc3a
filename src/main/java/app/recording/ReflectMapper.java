package app.recording;

import java.lang.reflect.Field;
import java.util.function.Function;

import app.recording.RecordingStore.ProgramRecord;

public final class ReflectMapper implements Function<Object, Object> {
    public final int kind;

    public ReflectMapper(int kind) {
        this.kind = kind;
    }

    /**
     * Kind 0 passes a ProgramRecord through unchanged; any other kind maps a reflected Field to
     * its name.
     */
    @Override public Object apply(Object object) {
        switch (this.kind) {
            case 0:
                return ((ProgramRecord) object);
            default:
                return ((Field) object).getName();
        }
    }
}
