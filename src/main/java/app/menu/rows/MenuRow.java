/*
 * Base for the Live TV menu's rows: a subclass supplies the row id and layout, while the activity,
 * callback, title and height resource are fixed at construction.
 */
package app.menu.rows;

import android.view.View;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.menu.MenuRowCallback;

/** One row of the Live TV menu: a title over a layout that the row inflates. */
public abstract class MenuRow {
    public final MainActivity activity;
    public final MenuRowCallback itemListener;
    public final String title;
    /**
     * A resource id for the row's height, not a pixel value.
     */
    public final int heightResId;
    /** The row's view once inflated from getLayoutResId(). */
    public View view;

    public MenuRow(MainActivity activity, MenuRowCallback itemListener, String title, int heightResId) {
        this.activity = activity;
        this.itemListener = itemListener;
        this.title = title;
        this.heightResId = heightResId;
    }

    public abstract String getRowId();

    public abstract int getLayoutResId();

    /**
     * Rows count as enabled unless a subclass overrides this.
     */
    public boolean isEnabled() {
        return true;
    }

    /** Hides the row's transient controls when the menu closes. */
    public void hideControls() {
    }
}
