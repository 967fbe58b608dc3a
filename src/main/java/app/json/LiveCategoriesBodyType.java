/*
 * Gson type token for ArrayList<PanelLivePojo>; getLiveCategories uses it to parse the network
 * response body.
 */
package app.json;

import com.solrorio.tuner.model.pojo.PanelLivePojo;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public final class LiveCategoriesBodyType
    extends
        TypeToken<ArrayList<PanelLivePojo>> {}
