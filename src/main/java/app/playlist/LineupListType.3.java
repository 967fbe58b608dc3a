package app.playlist;

import java.util.List;

import com.solrorio.tuner.model.TunerModels;
import com.google.gson.reflect.TypeToken;

/**
 * Keeps the generic List<JellyfinLineup> type for Gson, which type erasure would otherwise lose.
 */
public final class LineupListType extends TypeToken<List<TunerModels.JellyfinLineup>> {}
