/*
 * Gson type token capturing SvrResponse of Profile, with its generic argument kept at runtime.
 */
package app.json;

public final class ProfileResponseTypeA extends com.google.gson.reflect.TypeToken<com.solrorio.tuner.model.TunerModels.SvrResponse<com.solrorio.tuner.model.TunerModels.Profile>> {
}
