/*
 * Base for a row in a list that holds the view it is bound to. bind stores the view and unbind
 * drops it. refresh pushes enabled down the whole view tree and sets clickable on the root.
 */
package options;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ListItem {
    public final boolean enabled;
    public final boolean clickable;
    @Nullable
    public View view;

    @LayoutRes
    public abstract int getLayoutId();

    public void bind(@NotNull View view) {
        this.view = view;
    }

    public void unbind() {
        this.view = (View) null;
    }

    public abstract void onSelected();

    /**
     * Needs a bound view; after unbind, view is null and this throws NullPointerException.
     */
    public void refresh() {
        setEnabledRecursive(this.view, this.enabled);
        this.view.setClickable(this.clickable);
    }

    /**
     * Depth-first: it sets the view, then recurses into each child of a ViewGroup, so nested
     * children get the same state.
     */
    public static void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            int i = 0;
            for (int childCount = ((ViewGroup) view).getChildCount(); i < childCount; ++i) {
                setEnabledRecursive(((ViewGroup) view).getChildAt(i), enabled);
            }
        }
    }

    /**
     * Both flags are fixed to true here and are final, so refresh always enables.
     */
    public ListItem() {
        this.enabled = true;
        this.clickable = true;
    }
}
