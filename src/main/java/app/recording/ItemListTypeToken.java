package app.recording;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.recording.RecordingSync.RecordingItem;

/**
 * Captures List<RecordingItem> as a runtime type so Gson can deserialize the generic list.
 */
public final class ItemListTypeToken
        extends TypeToken<List<RecordingItem>> {}
