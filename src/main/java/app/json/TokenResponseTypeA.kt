package app.json

import com.solrorio.tuner.model.TunerModels
import com.google.gson.reflect.TypeToken

/**
 * Gson type-token typed instances for parsing the incoming payloads
 */
class TokenResponseTypeA : TypeToken<TunerModels.SvrResponse<TunerModels.Token>>()
