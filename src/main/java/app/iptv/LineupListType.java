/*
 * Captures the generic lineup list type so Gson can parse it in buildM3u.
 */
package app.iptv;

import com.solrorio.tuner.model.TunerModels;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class LineupListType extends TypeToken<List<TunerModels.JellyfinLineup>>  {};
