/*
 * Gson type token for ArrayList<SeriesStreams>; getSeries parses an unexpired cache entry with it.
 */
package app.json;

import com.solrorio.tuner.model.SeriesStreams;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public final class SeriesArrayType extends TypeToken<ArrayList<SeriesStreams>> {}
