/*
 * Tests map entries in one of two modes chosen by kind. Kind 0 accepts an entry whose key is
 * missing from the operand map. Any other kind accepts an entry whose value equals the operand
 * Uri.
 */
package app.recording;

import android.net.Uri;

import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import support.UriHelper;

public final class MultiPredicate implements Predicate<Object> {
    public final int kind;
    public final Object operand;

    /**
     * The constructor takes the operand first and the kind second.
     */
    public MultiPredicate(Object param, int condition) {
        this.kind = condition;
        this.operand = param;
    }

    @Override public boolean test(Object record) {
        switch (kind) {
            case 0:
                return !((Map) operand).containsKey(((Map.Entry<String, ? extends Object>) record).getKey());
            default: {
                Uri uri = (Uri) operand;
                Map.Entry entry = (Map.Entry) record;
                int flags = UriHelper.flags;
                return Objects.equals(entry.getValue(), uri);
            }
        }
    }
}
