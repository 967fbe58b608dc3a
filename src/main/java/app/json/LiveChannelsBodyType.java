/*
 * Gson type token for ArrayList<LiveStreams>; getLiveStreams uses it to parse the network response
 * body.
 */
package app.json;

import com.solrorio.tuner.model.LiveStreams;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public final class LiveChannelsBodyType
    extends
        TypeToken<ArrayList<LiveStreams>> {}
