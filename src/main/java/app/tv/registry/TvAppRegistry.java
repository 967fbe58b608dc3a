/*
 * Keeps static lookup tables shared by all instances and per-instance state tied to a Context. The
 * category map links two full category strings to short row keys.
 */
package app.tv.registry;

import android.content.Context;

import java.util.HashMap;

public final class TvAppRegistry {
    public static final String[] permissions = {
            "com.solrorio.tv.permission.CUSTOMIZE_TV_APP",
            "com.solrorio.tv.permission.CUSTOMIZE_TV_APP"
    };
    public static String lastCategory;
    public static final HashMap<String, String> categoryNames = new HashMap<>();
    public final Context context;
    public final HashMap entries;
    public boolean initialized;
    public String label;

    static {
        // Each key is the category prefix plus a suffix, so the OPTIONS_ROW key maps to
        // "options_row" and the PARTNER_ROW key maps to "partner_row".
        StringBuilder sb = new StringBuilder();
        sb.append("com.solrorio.tv.category.");
        sb.append("OPTIONS_ROW");
        TvAppRegistry.categoryNames.put(sb.toString(), "options_row");

        sb = new StringBuilder();
        sb.append("com.solrorio.tv.category.");
        sb.append("PARTNER_ROW");
        TvAppRegistry.categoryNames.put(sb.toString(), "partner_row");
    }

    public TvAppRegistry(Context context) {
        entries = new HashMap();
        this.context = context;
        // A new instance starts with an empty entries map, initialized set to false and label
        // null.
        initialized = false;
    }
}
