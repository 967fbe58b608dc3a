/*
 * Captures the lineup list type; buildPlaylist passes it to Gson to parse cached lineups.
 */
package app.json;

import com.solrorio.tuner.model.TunerModels;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class LineupListTypeToken extends TypeToken<List<TunerModels.HdHomeRunLineup>> {

}
