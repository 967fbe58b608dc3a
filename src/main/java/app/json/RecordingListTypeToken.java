/*
 * Captures the list type Gson needs to parse a JSON array of recordings.
 */
package app.json;

import com.solrorio.tuner.model.TunerModels;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class RecordingListTypeToken extends TypeToken<List<TunerModels.HDHRRecording>> {

}
