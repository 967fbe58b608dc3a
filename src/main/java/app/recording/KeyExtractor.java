/*
 * Returns the key of a map entry. Kind 0 treats the entry's values as Strings and any other kind
 * as Uris, but both branches read only the key.
 */
package app.recording;

import android.net.Uri;

import java.util.Map;
import java.util.function.Function;

public final class KeyExtractor implements Function<Object, String> {
    public final int kind;

    public KeyExtractor(int kind) {
        this.kind = kind;
    }

    @Override public String apply(Object record) {
        switch (kind) {
            case 0:
                return ((Map.Entry<String, String>) record).getKey();
            default:
                return ((Map.Entry<String, Uri>) record).getKey();
        }
    }
}
