/*
 * A Gson type token that keeps the generic type SvrResponse<ArrayList<Genre>> available at runtime
 * for parsing.
 */
package app.json

import com.solrorio.tuner.model.TunerModels
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class GenreListResponseTypeC :
    TypeToken<TunerModels.SvrResponse<ArrayList<TunerModels.Genre>>>()
