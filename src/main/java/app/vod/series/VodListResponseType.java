/*
 * Carries the full generic type SvrResponse<VodList> so Gson can parse portal list responses.
 */
package app.vod.series;

import com.solrorio.tuner.model.TunerModels.SvrResponse;
import com.solrorio.tuner.model.TunerModels.VodList;
import com.google.gson.reflect.TypeToken;

public final class VodListResponseType extends TypeToken<SvrResponse<VodList>> {
}
