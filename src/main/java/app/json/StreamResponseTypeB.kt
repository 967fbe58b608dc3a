/*
 * A Gson type token that keeps SvrResponse<Stream> available at runtime for parsing.
 */
package app.json

import com.solrorio.tuner.model.TunerModels
import com.google.gson.reflect.TypeToken

class StreamResponseTypeB : TypeToken<TunerModels.SvrResponse<TunerModels.Stream>>()
