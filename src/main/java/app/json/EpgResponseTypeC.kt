/*
 * A Gson type token that keeps SvrResponse<Epg> available at runtime for parsing.
 */
package app.json

import com.solrorio.tuner.model.TunerModels
import com.google.gson.reflect.TypeToken

class EpgResponseTypeC : TypeToken<TunerModels.SvrResponse<TunerModels.Epg>>()
