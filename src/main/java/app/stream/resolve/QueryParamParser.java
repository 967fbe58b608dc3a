/*
 * Collects the key=value pairs that follow the first '|' in a URI's string form into a HashMap. It
 * returns null when there is no such suffix.
 */
package app.stream.resolve;

import android.net.Uri;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QueryParamParser implements Callable {
    public final Uri uri;

    public QueryParamParser(Uri uri) {
        this.uri = uri;
    }

    @Override
    public final Object call() {
        String query = null;

        int index = uri.toString().indexOf("|");
        // The bar must not be the first character, and at least one character must follow it. For
        // example, "a|x=1&y=" gives the query "x=1&y=".
        if (index > 0 && uri.toString().length() > (index + 1)) {
            query = uri.toString().substring(index + 1);
        }

        final HashMap<String, String> map = new HashMap<>();
        if (query != null) {
            // Pairs without '=' are skipped and empty values are stored as "". For example,
            // "x=1&y=" maps x to "1" and y to "". A repeated key keeps the last value found.
            Pattern pattern = Pattern.compile("([^&=]+)=([^&]*)");
            Matcher matcher = pattern.matcher(query);
            while (matcher.find()) {
                map.put(matcher.group(1), matcher.group(2));
            }
            return map;
        }
        return null;
    }
}
