/*
 * Gson type token for SeasonsEpisodes, passed to Gson where a Type is required.
 */
package app.json;

import com.solrorio.tuner.model.SeasonsEpisodes;

public final class SeasonsEpisodesTypeB extends com.google.gson.reflect.TypeToken<SeasonsEpisodes> {
}
