/*
 * Gson type token for SvrResponse of VodList, usable as the target Type for deserialization.
 */
package app.json;

public final class VodListResponseTypeF extends com.google.gson.reflect.TypeToken<com.solrorio.tuner.model.TunerModels.SvrResponse<com.solrorio.tuner.model.TunerModels.VodList>> {
}
