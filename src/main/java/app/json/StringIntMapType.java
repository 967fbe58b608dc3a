/*
 * Gson type token for a HashMap with Integer keys and String values.
 */
package app.json;

import java.util.HashMap;

public final class StringIntMapType extends com.google.gson.reflect.TypeToken<HashMap<Integer, String>> {
}
