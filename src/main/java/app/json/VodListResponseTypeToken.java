/*
 * Captures the nested generic response type so Gson fills VodList as the parameter.
 */
package app.json;

import com.solrorio.tuner.model.TunerModels;
import com.google.gson.reflect.TypeToken;

public final class VodListResponseTypeToken extends TypeToken<TunerModels.SvrResponse<TunerModels.VodList>> {

}
