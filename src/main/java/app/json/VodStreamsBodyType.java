/*
 * Gson type token for ArrayList<VodStreamsPojo>; getVodStreams uses it to parse the network
 * response body.
 */
package app.json;

import com.solrorio.tuner.model.pojo.VodStreamsPojo;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public final class VodStreamsBodyType
    extends
        TypeToken<ArrayList<VodStreamsPojo>> {}
