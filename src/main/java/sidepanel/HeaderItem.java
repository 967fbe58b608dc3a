package sidepanel;

import com.solrorio.tv.R;

/** The heading row of a side panel list; it takes no focus. */
public class HeaderItem extends BaseRowItem {
    public HeaderItem(String title) {
        super(title, null);
    }

    @Override
    public int getLayoutId() {
        return R.layout.side_panel_header_item;
    }

    @Override
    public boolean isFocusable() {
        return false;
    }
}
