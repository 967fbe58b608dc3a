/*
 * Rejects a selection when a token has an Integer part of 0 and a String part equal to SELECT in
 * any letter case. The rejection throws SecurityException with the stored selection text.
 */
package app.provider.guard;

import android.text.TextUtils;
import android.util.EventLog;
import android.util.Pair;

import java.util.Locale;
import java.util.function.Consumer;

public final class SelectionGuard implements Consumer {
    public final String selection;

    @Override
    public final void accept(@SuppressWarnings("rawtypes") Object obj) {
        Pair token = (Pair) obj;
        // Upper-casing with Locale.US matches "select" and "Select" the same way whatever the
        // device locale is. A null String part throws NullPointerException here.
        if (((Integer) token.first).intValue() == 0 && TextUtils.equals(((String) token.second).toUpperCase(Locale.US), "SELECT")) {
            EventLog.writeEvent(1397638484, "135269669", -1, "");
            throw new SecurityException("Subquery is not allowed in selection: " + selection);
        }
    }

    public SelectionGuard(String value) {
        selection = value;
    }
}
