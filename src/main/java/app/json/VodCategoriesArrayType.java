/*
 * Gson type token for ArrayList<PanelMoviePojo>; getVodCategories uses it to parse an unexpired
 * cache entry.
 */
package app.json;

import com.solrorio.tuner.model.pojo.PanelMoviePojo;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public final class VodCategoriesArrayType
    extends
        TypeToken<ArrayList<PanelMoviePojo>> {}
