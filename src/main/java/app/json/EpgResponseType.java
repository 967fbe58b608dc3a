/*
 * Gson type token capturing SvrResponse of simple_data_epg, with its generic argument kept at
 * runtime.
 */
package app.json;

public final class EpgResponseType extends com.google.gson.reflect.TypeToken<com.solrorio.tuner.model.TunerModels.SvrResponse<com.solrorio.tuner.model.TunerModels.simple_data_epg>> {
}
