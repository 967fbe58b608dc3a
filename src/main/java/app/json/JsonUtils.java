/*
 * Turns any object into JSON text through one shared Gson instance, reused on every call.
 */
package app.json;

import com.google.gson.Gson;

/** JSON text of any object, used to log the server's replies. */
public final class JsonUtils {

    private static final Gson GSON = new Gson();

    private JsonUtils() {}

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
