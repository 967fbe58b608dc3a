/*
 * Gson type token for LiveStreamsEpg, passed to Gson where a Type is required.
 */
package app.json;

import com.solrorio.tuner.model.LiveStreamsEpg;

public final class LiveStreamsEpgTypeB extends com.google.gson.reflect.TypeToken<LiveStreamsEpg> {
}
