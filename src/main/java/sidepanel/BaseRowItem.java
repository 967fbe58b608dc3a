package sidepanel;

import android.view.View;
import android.widget.TextView;

import com.solrorio.tv.R;

/** One row of a side panel list: a title and an optional description. */
public abstract class BaseRowItem {
    public final String title;
    public final String description;
    /** The row's view while bound, otherwise null. */
    public View view;

    public BaseRowItem(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public int getLayoutId() {
        return R.layout.side_panel_row_item;
    }

    public boolean isFocusable() {
        return true;
    }

    public void bindView(View view) {
        this.view = view;
        TextView titleView = view.findViewById(R.id.title);
        if (titleView != null && title != null) {
            titleView.setText(title);
        }
        TextView descriptionView = view.findViewById(R.id.description);
        if (descriptionView != null) {
            descriptionView.setText(description);
            descriptionView.setVisibility(description == null ? View.GONE : View.VISIBLE);
        }
    }

    /** The row's view is about to be recycled. */
    public void onReset() {
        view = null;
    }

    public void onClick() {
    }

    /** The row got the focus. */
    public void onSelect() {
    }

    /** Redraws the row after its data changed. */
    public void notifyUpdated() {
        if (view != null) {
            bindView(view);
        }
    }
}
