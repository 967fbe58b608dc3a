/*
 * A Gson type token that keeps SvrResponse<Channels> available at runtime for parsing.
 */
package app.json

import com.solrorio.tuner.model.TunerModels
import com.google.gson.reflect.TypeToken

class ChannelsResponseTypeB : TypeToken<TunerModels.SvrResponse<TunerModels.Channels>>()
