/*
 * Captures the discover reply type so Gson can parse what fetchDiscover downloads.
 */
package app.json;

import com.solrorio.tuner.model.TunerModels;
import com.google.gson.reflect.TypeToken;

public final class DiscoverTypeToken extends TypeToken<TunerModels.HdHomeRunDiscover> {

}
