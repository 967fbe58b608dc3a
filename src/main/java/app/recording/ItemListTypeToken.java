package app.recording;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.recording.RecordingStore.ProgramRecord;

/**
 * Captures List<ProgramRecord> as a runtime type so Gson can deserialize the generic list.
 */
public final class ItemListTypeToken
        extends TypeToken<List<ProgramRecord>> {}
