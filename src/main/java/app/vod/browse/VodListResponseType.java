/*
 * Captures SvrResponse<VodList> as a Gson TypeToken so the generic response deserializes with its
 * element type.
 */
package app.vod.browse;

import com.solrorio.tuner.model.response.SvrResponse;
import com.solrorio.tuner.model.response.VodList;
import com.google.gson.reflect.TypeToken;

public final class VodListResponseType extends TypeToken<SvrResponse<VodList>> {
}
