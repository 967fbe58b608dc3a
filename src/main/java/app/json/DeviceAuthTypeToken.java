/*
 * Captures the DeviceAuth type so Gson can parse checkDeviceAuth replies.
 */
package app.json;

import com.solrorio.tuner.model.TunerModels;
import com.google.gson.reflect.TypeToken;

public final class DeviceAuthTypeToken extends TypeToken<TunerModels.DeviceAuth> {

}
