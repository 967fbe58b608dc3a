/*
 * A Gson type token that keeps the generic type SvrResponse<ArrayList<Category>> available at
 * runtime for parsing.
 */
package app.json

import com.solrorio.tuner.model.TunerModels
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class CategoryListResponseTypeA :
    TypeToken<TunerModels.SvrResponse<ArrayList<TunerModels.Category>>>()
