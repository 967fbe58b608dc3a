/*
 * Adapts the grid's key-intercept hook to an overridable onInterceptKey, and keeps the view it was
 * built for in a field for subclasses.
 */
package widget;

import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.widget.BaseGridView;

/** Sees the keys of a grid view before the grid handles them; returns true to consume one. */
public abstract class KeyInterceptView implements BaseGridView.OnKeyInterceptListener {
    public final View view;

    public KeyInterceptView(View view) {
        this.view = view;
    }

    @Override
    public final boolean onInterceptKeyEvent(KeyEvent event) {
        return onInterceptKey(event);
    }

    /** Sees one key; true consumes it. */
    public boolean onInterceptKey(KeyEvent event) {
        // By default no key is consumed, so the grid handles every key.
        return false;
    }
}
