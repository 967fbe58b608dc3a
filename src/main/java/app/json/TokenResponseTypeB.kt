/*
 * A Gson type token that keeps SvrResponse<Token> available at runtime for parsing.
 */
package app.json

import com.solrorio.tuner.model.TunerModels
import com.google.gson.reflect.TypeToken

class TokenResponseTypeB : TypeToken<TunerModels.SvrResponse<TunerModels.Token>>()
