package app.playlist;

import com.solrorio.tuner.model.TunerModels;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Captures List<JellyfinLineup> as a full generic type so Gson parses the master JSON into that
 * element type.
 */
public final class LineupListType extends TypeToken<List<TunerModels.JellyfinLineup>> {
}
