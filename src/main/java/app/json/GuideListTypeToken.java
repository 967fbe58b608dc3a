/*
 * Captures the list-of-guide type so Gson can parse a JSON array of guide entries.
 */
package app.json;

import com.solrorio.tuner.model.TunerModels;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class GuideListTypeToken extends TypeToken<List<TunerModels.HDHRGuide>> {

}
