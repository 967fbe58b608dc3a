/*
 * Bundles a title, icon and launch Intent with an integer sortOrder, which alone decides ordering.
 */
package app.tv.registry;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public final class AppEntry implements Comparable {
    public final int sortOrder;
    public final String title;
    public final Drawable icon;
    public final Intent intent;

    @Override
    public final int compareTo(Object other) {
        // Subtraction sorts in ascending order; for example, 3 against 7 gives -4. Comparing with
        // a non-AppEntry throws ClassCastException.
        return sortOrder - ((AppEntry)other).sortOrder;
    }

    public AppEntry(int sortOrder, String title, Drawable drawable, Intent intent) {
        this.sortOrder = sortOrder;
        this.title = title;
        this.icon = drawable;
        this.intent = intent;
    }
}
