package app.playlist;

import com.solrorio.tuner.model.TunerModels;

import java.util.List;

// Type token for a list of Jellyfin lineups
/**
 * Captures List<JellyfinLineup> as a full generic type so Gson parses the master JSON into that
 * element type. Keeps the generic List<JellyfinLineup> type for Gson, which type erasure would
 * otherwise lose.
 */
public final class LineupListType extends com.google.gson.reflect.TypeToken<List<TunerModels.JellyfinLineup>> {}
