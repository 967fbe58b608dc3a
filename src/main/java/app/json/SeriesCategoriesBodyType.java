/*
 * Gson type token for ArrayList<SeriesStreamCategories>; getSeriesCategories uses it to parse the
 * network response body.
 */
package app.json;

import com.solrorio.tuner.model.SeriesStreamCategories;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public final class SeriesCategoriesBodyType
    extends
        TypeToken<ArrayList<SeriesStreamCategories>> {}
