package app.playlist;

import com.solrorio.tuner.model.TunerModels;

import java.util.List;

// Type token for a list of Jellyfin lineups
public final class LineupListType extends com.google.gson.reflect.TypeToken<List<TunerModels.JellyfinLineup>> {}
